package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

/** The body of a live Q&A question: {"data": {"attributes": {"question": question}}}. */
internal fun buildJSONBody(question: String): JSONObject =
    JSONObject().put("data", JSONObject().put("attributes", JSONObject().put("question", question)))
