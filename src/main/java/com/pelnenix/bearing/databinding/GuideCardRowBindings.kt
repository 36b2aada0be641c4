/*
 * Provides six small bindings, one per guide-card row layout, each reading a single viewModel
 * variable of its own type into the row's views and wiring the row's taps to it. Each returns
 * early when that variable is null, leaving the views as they were. None looks at dirty, so any
 * setVariable redraws the whole row.
 */
package com.pelnenix.bearing.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.DatedViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.util.loadImageWithPlaceHolder
import com.pelnenix.bearing.client.util.setImageViewResourceId
import com.pelnenix.bearing.client.util.setTextViewLeftIcon
import com.pelnenix.bearing.client.util.setViewVisibility

/*
 * Bindings of the guide cards' row layouts, each with the variable viewModel.
 */

/** guide_card_schedule_base: a DatedViewModel. */
class GuideCardScheduleBaseBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    private val timeInfo1: TextView = root.findViewById(R.id.schedule_time_info_1)
    private val timeInfo2: TextView = root.findViewById(R.id.schedule_time_info_2)
    private val dayOfWeek: TextView = root.findViewById(R.id.schedule_day_of_week)
    private val name: TextView = root.findViewById(R.id.schedule_name)
    private val location: TextView = root.findViewById(R.id.schedule_location)

    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as DatedViewModel? ?: return
        timeInfo1.text = viewModel.timeInfo1
        timeInfo2.text = viewModel.timeInfo2
        dayOfWeek.text = viewModel.dayOfWeek
        setViewVisibility(dayOfWeek, viewModel.showDayOfWeek)
        name.text = viewModel.name
        location.text = viewModel.locationName
        setViewVisibility(location, viewModel.showLocation)
        // The bottom padding copies the top padding when showBottomPadding is set, and is 0
        // otherwise; for example, a top of 16 gives a bottom of 16. Because it reads root's own
        // top padding, repeated binds give the same result.
        root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, if (viewModel.showBottomPadding) root.paddingTop else 0)
        // The method reference captures this viewModel, so a rebind with a new model replaces the
        // listener.
        root.setOnClickListener(viewModel::navigateToDetailPage)
    }
}

/** guide_card_schedule_action: a ScheduleActionViewModel. */
class GuideCardScheduleActionBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    private val header: View = root.findViewById(R.id.action_header)
    private val headingIcon: ImageView = root.findViewById(R.id.action_heading_icon)
    private val heading: TextView = root.findViewById(R.id.action_heading)
    private val description: TextView = root.findViewById(R.id.action_description)
    private val button: Button = root.findViewById(R.id.action_button)

    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as ScheduleActionViewModel? ?: return
        // The whole header, icon included, is hidden when heading is empty.
        setViewVisibility(header, viewModel.heading.isNotEmpty())
        setImageViewResourceId(headingIcon, viewModel.iconResId)
        heading.text = viewModel.heading
        description.text = viewModel.description
        setViewVisibility(description, viewModel.description.isNotEmpty())
        button.text = viewModel.actionText
        setTextViewLeftIcon(button, viewModel.actionIcon)
        button.setOnClickListener(viewModel::onButtonClick)
    }
}

/** guide_card_simple_text_button_content: a SimpleTextButtonViewModel. */
class GuideCardSimpleTextButtonContentBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    private val text: TextView = root.findViewById(R.id.simple_text)
    private val button: Button = root.findViewById(R.id.simple_button)

    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as SimpleTextButtonViewModel? ?: return
        text.text = viewModel.text
        // Only null hides the text, so an empty string still leaves the view visible.
        setViewVisibility(text, viewModel.text != null)
        button.text = viewModel.actionText
        button.setOnClickListener(viewModel::onButtonClick)
    }
}

/** guide_card_simple_text_action_content: a SimpleTextActionViewModel. */
class GuideCardSimpleTextActionContentBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as SimpleTextActionViewModel? ?: return
        (root as TextView).text = viewModel.text
        root.setOnClickListener(viewModel::onClick)
    }
}

/** guide_card_person_base, guide_card_person_vertical and guide_card_contact_vertical: a PersonViewModel. */
class GuideCardPersonBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    private val image: ImageView = root.findViewById(R.id.person_image)
    private val name: TextView = root.findViewById(R.id.person_name)
    private val description: TextView = root.findViewById(R.id.person_description)

    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as PersonViewModel? ?: return
        // The default avatar is set first, so a reused row drops the previous person's picture
        // even when imageUrl is empty and nothing is loaded.
        image.setImageResource(R.drawable.default_contact_avatar)
        if (viewModel.imageUrl.isNotEmpty()) loadImageWithPlaceHolder(image, viewModel.imageUrl, R.drawable.default_contact_avatar)
        name.text = viewModel.displayName
        description.text = viewModel.description
        setViewVisibility(description, viewModel.description.isNotEmpty())
        root.setOnClickListener(viewModel::navigateToDetailPage)
    }
}

/** guide_card_featured_sponsors_item: a SponsorViewModel. */
class GuideCardFeaturedSponsorsItemBinding(root: View) : HandBinding(root, intArrayOf(BR.viewModel)) {
    override fun bind(dirty: Long) {
        val viewModel = this[BR.viewModel] as SponsorViewModel? ?: return
        // The root is the image itself, and the sponsor's name becomes its content description as
        // the row's only text.
        val image = root as ImageView
        image.contentDescription = viewModel.name
        // Unlike the person row, assetUrl is passed to the loader whether or not it is empty, with
        // ic_launch_item_default as the placeholder.
        loadImageWithPlaceHolder(image, viewModel.assetUrl, R.drawable.ic_launch_item_default)
        image.setOnClickListener(viewModel::navigateToDetailPage)
    }
}
