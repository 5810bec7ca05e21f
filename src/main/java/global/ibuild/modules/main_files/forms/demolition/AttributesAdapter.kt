/*
 * Shows a list of RepairAttribute either as read-only label/value rows or as editable input rows.
 * Edits are written back into the attribute objects, or into otherDescription, and each edit
 * restarts a two-second delay on a Handler. When the delay ends, the runnable passes the whole
 * attributes list to onData and, if isOther is set, the description to onOtherDesc. Setting
 * recycler lets the keyboard action move focus to the next row, and stop drops any pending
 * delivery.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.content.Context
import android.os.Handler
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.RepairInputType
import global.ibuild.modules.fundimjanja.Commoners.onData
import global.ibuild.modules.projects_module.models.RepairAttribute

class AttributesAdapter constructor(private val context: Context,
                                    var readOnly: Boolean,
                                    var onData:((Attributes:List<RepairAttribute>) -> Unit)? = null,
                                    val onOtherDesc:((String)->Unit)? = null): RecyclerView.Adapter<AttributesAdapter.Holder>()  {


    /**
     * When true, row 0 becomes a free-text description field instead of a numeric input, and each
     * delivery also reports otherDescription.
     */
    var isOther:Boolean = false
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Backing list for every row; the adapter never calls notify methods itself when it changes.
     */
    val attributes: MutableList<RepairAttribute> = arrayListOf()
    /**
     * Used only to find the next row on the keyboard action; while null, focus never moves.
     */
    var recycler: RecyclerView? = null
    var otherDescription:String = ""



    // Delivers the collected values once typing has paused
    var myRunnable: Runnable = object : Runnable {
        override fun run() {
            onData?.invoke(attributes)
            if(isOther)  onOtherDesc?.invoke(otherDescription)
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, and the
     * runnable runs on that thread.
     */
    var myHandler: Handler = Handler()
    private val TIME_TO_WAIT = (1000 * 2).toLong()

    class Holder(view: View) : RecyclerView.ViewHolder(view)




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
       // The layout depends on readOnly when the holder is created, so changing readOnly later
       // affects only newly created holders.
       return if(readOnly) Holder(inflater.inflate(R.layout.row_repair_sub_item, parent, false))
       else Holder(inflater.inflate(R.layout.row_attribute_input, parent, false))
    }

    override fun getItemCount(): Int {
        return attributes.size
    }


    override fun onBindViewHolder(holder: Holder, position: Int) {
        with(attributes[position]){
            if(readOnly){
                holder.itemView.findViewById<TextView>(R.id.key).text = if(this.uom != null) context.getString(R.string.material_unit,this.name,this.uom)
                  else this.name
                holder.itemView.findViewById<TextView>(R.id.value).text = this.value?.toString()
            } else {
              // Editable rows are kept out of reuse, so listeners attached below stay with a
              // single attribute.
              holder.setIsRecyclable(false)
              // In edit mode the literal string "NULL" counts as no unit. For example, name "Sand"
              // with uom "kg" is formatted through material_unit.
              holder.itemView.findViewById<TextView>(R.id.prompt).text = if(this.uom != null && this.uom != "NULL")
                  context.getString(R.string.material_unit,this.name,this.uom)
              else this.name
              if(this.uom != null && this.uom != "NULL") holder.itemView.findViewById<EditText>(R.id.inputField).hint = this.uom
              // The first row of an "other" item takes a free-text description
              if(isOther && position == 0){
                  holder.itemView.findViewById<EditText>(R.id.inputField).inputType = InputType.TYPE_CLASS_TEXT
                  holder.itemView.findViewById<EditText>(R.id.inputField)
                      .onData { data ->
                          if(data.isNotBlank()) {
                              otherDescription = data
                              restart()
                          }

                      }
              } else {
                  when(this.input_type){
                      RepairInputType.fixed ->{
                          // A fixed amount is shown but not editable and never written to value; a
                          // null amount shows "0.0".
                          holder.itemView.findViewById<EditText>(R.id.inputField).setText(this.fixed_amount?.toString() ?:"0.0")
                          holder.itemView.findViewById<EditText>(R.id.inputField).isEnabled = false
                      }
                      else -> {
                          // Typing "12.5" sets value to 12.5, while "abc" or blank text leaves
                          // value unchanged; in every case the delay still restarts.
                          holder.itemView.findViewById<EditText>(R.id.inputField).onData { data ->
                              if(data.isNotBlank()) data.toDoubleOrNull()?.let { this.value = it }
                              restart()
                          }
                          // Only positive values are prefilled, so a zero or null value leaves the
                          // field empty with its unit hint.
                          if((this.value ?: 0.0) > 0.0) holder.itemView.findViewById<EditText>(R.id.inputField).setText(this.value?.toString())
                      }
                  }
              }


                holder.itemView.findViewById<EditText>(R.id.inputField).setOnEditorActionListener(object: TextView.OnEditorActionListener{
                    override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                        if(p1 == 5){
                            // On the last row, or when the next row's holder isn't laid out, the
                            // action is still consumed but focus stays put.
                            if(position != (attributes.size - 1) && recycler != null){
                                recycler!!.findViewHolderForAdapterPosition(position + 1)?.itemView?.findViewById<EditText>(R.id.inputField)?.requestFocus()
                            }
                            return true
                        }
                        return false
                    }

                })
            }

        }

    }

    /**
     * Unlike restart, this doesn't remove a delivery that is already pending.
     */
    fun start() {
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    fun stop(){
        myHandler.removeCallbacks(myRunnable)
    }
    /**
     * Removing before posting means only the latest edit counts: edits at 0 s and 1.5 s give a
     * single delivery at 3.5 s.
     */
    fun restart(){
        myHandler.removeCallbacks(myRunnable)
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }
}
