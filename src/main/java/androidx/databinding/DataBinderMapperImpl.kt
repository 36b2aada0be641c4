/*
 * Maps a layout resource id to the binding class that wraps an inflated view of that layout, so
 * data binding builds the right ViewDataBinding for it. Only single-root layouts are mapped. The
 * array overload answers null for every layout, and getLayoutId knows one root tag. BR ids are
 * turned back into names by reflection over BR's fields.
 */
package androidx.databinding

import android.view.View
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.databinding.FragmentGuideBinding
import com.pelnenix.bearing.databinding.GuideCardBaseBinding
import com.pelnenix.bearing.databinding.GuideCardFeaturedSponsorsItemBinding
import com.pelnenix.bearing.databinding.GuideCardPersonBinding
import com.pelnenix.bearing.databinding.GuideCardScheduleActionBinding
import com.pelnenix.bearing.databinding.GuideCardScheduleBaseBinding
import com.pelnenix.bearing.databinding.GuideCardSimpleTextActionContentBinding
import com.pelnenix.bearing.databinding.GuideCardSimpleTextButtonContentBinding
import com.pelnenix.bearing.databinding.ViewMeHeaderBinding

/**
 * The layouts that have a data binding, and their binding classes (written by hand in place of
 * the data-binding compiler's output; DataBindingUtil looks this class up by name). Add a layout
 * with one line in getDataBinder.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    /**
     * Each listed id builds its binding from the one root view, and bindingComponent is not used.
     * Any other id gives null, so the caller gets no binding for that layout.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_guide -> FragmentGuideBinding(view)
            R.layout.guide_card_base -> GuideCardBaseBinding(view)
            R.layout.guide_card_schedule_base -> GuideCardScheduleBaseBinding(view)
            R.layout.guide_card_schedule_action -> GuideCardScheduleActionBinding(view)
            R.layout.guide_card_simple_text_button_content -> GuideCardSimpleTextButtonContentBinding(view)
            R.layout.guide_card_simple_text_action_content -> GuideCardSimpleTextActionContentBinding(view)
            // The two person layouts and the vertical contact layout share GuideCardPersonBinding,
            // so a change to that binding touches all three.
            R.layout.guide_card_person_base, R.layout.guide_card_person_vertical,
            R.layout.guide_card_contact_vertical -> GuideCardPersonBinding(view)
            R.layout.guide_card_featured_sponsors_item -> GuideCardFeaturedSponsorsItemBinding(view)
            R.layout.view_me_header -> ViewMeHeaderBinding(view)
            R.layout.attendee_picker_layout -> com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding(view)
            R.layout.attendee_chip_layout -> com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding(view)
            R.layout.fragment_edit_custom_schedule_item -> com.pelnenix.bearing.databinding.FragmentEditCustomScheduleItemBinding(view)
            else -> null
        }

    /**
     * Layouts inflated with several roots get no binding here, whatever the layout id.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    /** The layout of a root view's tag ("layout/<name>_0"), for DataBindingUtil.bind. */
    override fun getLayoutId(tag: String?): Int = when (tag) {
        "layout/attendee_picker_layout_0" -> R.layout.attendee_picker_layout
        else -> 0
    }

    /**
     * Scans BR's public fields for the first whose static int equals localId and returns its name.
     * For example, 56 gives "viewModel" and 0 gives "_all". An id that no field holds gives null,
     * so ids must stay distinct in BR for the name to be unambiguous.
     */
    override fun convertBrIdToString(localId: Int): String? =
        BR::class.java.fields.firstOrNull { it.getInt(null) == localId }?.name
}
