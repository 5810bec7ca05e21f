/*
 * Sets the multi-quote layout as the content of this BaseActivity and then calls initUi, which
 * sets up no views.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.os.Bundle

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity

class MultiQuoteActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_quote)
        initUi()
    }

    private fun initUi() {


    }



}
