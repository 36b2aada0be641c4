/*
 * Builds its view in code: a question field, a count line below it that CharacterCountWatcher
 * keeps current, and a submit button. Submitting disables the button and posts the field's text on
 * the view's lifecycle scope. A JsonHttpResult counts as sent: the field is cleared and the
 * submission logged. Any other result shows a failure toast and re-enables the button. The button
 * is held only while the view exists, so enableSubmitButton and disableSubmitButton do nothing
 * once it is gone.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.analytics.TrackedParameterValue
import kotlinx.coroutines.launch

/**
 * Asks a live Q&A question: a text field with its remaining-character count and a submit button
 * that posts the question to the session's [ARG_POST_URL] (SessionLiveQAState.postQuestionUrl).
 */
class SessionLiveQAAskQuestionFragment : Fragment() {

    private var submitButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val questionText = EditText(context).apply { setHint(R.string.live_qa_question_hint) }
        val countText = TextView(context)
        val submit = Button(context).apply { setText(R.string.live_qa_submit) }
        submitButton = submit
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(questionText)
            addView(countText)
            addView(submit)
        }
        val watcher = CharacterCountWatcher(root, countText, this)
        questionText.addTextChangedListener(watcher)
        // Run once by hand so the count shows before the first keystroke.
        watcher.afterTextChanged(questionText.text)
        submit.setOnClickListener {
            // Disabled before the post starts, so a second tap cannot send the same question again
            // while the first is on its way.
            disableSubmitButton()
            viewLifecycleOwner.lifecycleScope.launch {
                // A missing post URL is passed as an empty string.
                val result = postLiveQAQuestion(requireArguments().getString(ARG_POST_URL).orEmpty(), questionText.text.toString())
                if (result is JsonHttpResult) {
                    Toast.makeText(context, R.string.live_qa_question_sent, Toast.LENGTH_SHORT).show()
                    questionText.text.clear()
                    AnalyticsEngine.logLiveQAAction(TrackedParameterMap().apply {
                        this[TrackedParameterType.ACTION] = TrackedParameterValue.LIVE_QA_ACTION_SUBMITTED
                        this[TrackedParameterType.TYPE] = TrackedParameterValue.LIVE_QA_USER_TYPE_ATTENDEE
                    })
                } else {
                    Toast.makeText(context, R.string.live_qa_question_failed, Toast.LENGTH_SHORT).show()
                    enableSubmitButton()
                }
            }
        }
        return root
    }

    override fun onDestroyView() {
        submitButton = null
        super.onDestroyView()
    }

    fun enableSubmitButton() {
        submitButton?.isEnabled = true
    }

    fun disableSubmitButton() {
        submitButton?.isEnabled = false
    }

    /**
     * ARG_POST_URL is also the key SessionDetailFragment reads from its own arguments and passes
     * on here.
     */
    companion object {
        const val ARG_POST_URL = "postQuestionUrl"
    }
}
