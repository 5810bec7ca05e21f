package global.ibuild.modules.main_files.custom_views

import android.widget.TextView

import global.ibuild.R

/*
 * Property forms of the stepper's and text field's setters, for form steps that write
 * `rooms.value = 3` or `size.prompt = "..."` (project extras, job extras, payment scheme). The
 * views keep their own label views private under these names.
 */

/** The stepper's number; writing it goes through setValue, so onValueChange fires. */
var NumberInput.value: Int
    get() = getValue()
    set(number) = setValue(number)

/** The label above the stepper. */
var NumberInput.prompt: String
    get() = findViewById<TextView>(R.id.prompt).text.toString()
    set(text) = setPrompt(text)

/** The line under the stepper's label. */
var NumberInput.hint: String
    get() = findViewById<TextView>(R.id.desc).text.toString()
    set(text) = setHint(text)

/** The label above the text field; setting it also shows it. */
var TextInput.prompt: String?
    get() = findViewById<TextView>(R.id.prompt).text?.toString()
    set(text) = setPrompt(text)
