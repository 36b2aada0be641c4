package com.pelnenix.bearing.databinding

import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ViewDataBinding

/**
 * Base of the bindings written by hand in place of the data-binding compiler's: keeps the layout's
 * variables (by BR id) and re-binds the views when a variable is set or an observed value changes.
 * Local fields 0 until variableIds.size are the variables; subclasses may observe more values
 * (fields from variableIds.size on) with [observe].
 */
abstract class HandBinding(root: View, private val variableIds: IntArray, extraFields: Int = 0) :
    ViewDataBinding(null as Any?, root, variableIds.size + extraFields) {

    /**
     * Index i here, in variableIds and as a local field all refer to the same variable.
     */
    private val values = arrayOfNulls<Any>(variableIds.size)
    /**
     * Starts at ALL so the first executeBindings binds every view.
     */
    private var dirtyFields = ALL

    init {
        // Tags the root with this binding so DataBindingUtil can find it from the view.
        setRootTag(root)
    }

    /** The value of variable [variableId], null if unset or not a variable of this layout. */
    operator fun get(variableId: Int): Any? = variableIds.indexOf(variableId).let { if (it < 0) null else values[it] }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        val index = variableIds.indexOf(variableId)
        if (index < 0) return false
        values[index] = value
        // Setting any variable marks every field dirty, not only this one.
        invalidateAll()
        return true
    }

    override fun executeBindings() {
        val dirty = dirtyFields
        // Cleared before bind, so a change that arrives during bind is kept for the next pass.
        dirtyFields = 0
        values.forEachIndexed { index, value ->
            if (value is Observable) updateRegistration(index, value) else unregisterFrom(index)
        }
        bind(dirty)
    }

    /** Sets the views from the variables; bit n of [dirty] is set when local field n changed. */
    protected abstract fun bind(dirty: Long)

    /** Re-binds when [observable] (local field [field]) changes. */
    protected fun observe(field: Int, observable: Observable?) {
        if (observable != null) updateRegistration(field, observable) else unregisterFrom(field)
    }

    override fun hasPendingBindings(): Boolean = dirtyFields != 0L

    override fun invalidateAll() {
        dirtyFields = ALL
        requestRebind()
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Local field ids must stay below 64: Long shifts use only the low six bits, so field 64
        // would alias field 0.
        dirtyFields = dirtyFields or (1L shl localFieldId)
        return true
    }

    companion object {
        /**
         * -1 has every bit set, so every field counts as dirty.
         */
        const val ALL = -1L
    }
}
