package androidx.databinding

/**
 * The binding adapters' holder the data-binding compiler makes; the bindings written by hand here
 * call the adapters directly, so it has no members.
 */
interface DataBindingComponent
