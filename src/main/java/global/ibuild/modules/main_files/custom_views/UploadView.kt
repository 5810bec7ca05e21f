/*
 * An upload button that shows a bar whose width tracks progress, a status text and a loader, and
 * switches among normal, success and error looks. Layout attributes can give the animation
 * duration, a starting percent and a starting state. setProgress stores a new percent in mProgress
 * and restarts a ValueAnimator. The animator's update listener scales mProgress and passes it to
 * initProgress, which sizes the bar and writes the text. setIndeterminate makes the animator loop
 * until setProgress ends it.
 */
package global.ibuild.modules.main_files.custom_views

import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R

class UploadView(context:Context,attrs:AttributeSet):ConstraintLayout(context,attrs){
    private lateinit var root:ConstraintLayout
    private var duration = 500L
    private lateinit var loaderView:ProgressBar
    private lateinit var progressBar:View
    private lateinit var text:TextView
    /**
     * Current target in percent (0..100); it is divided by 100 wherever the bar width is set.
     */
    private var mProgress = 0
    private var indeterminate = false
    private var animator:ValueAnimator? = null
    init{
        inflate(context,R.layout.upload_view,this)
        text = this.findViewById(com.hbb20.R.id.text)
        progressBar = findViewById(R.id.progressBar)
        root = findViewById(R.id.root)
        loaderView = findViewById(R.id.workerView)
        val array = context.obtainStyledAttributes(attrs, R.styleable.UploadView)
        try{
            // Index 0 is read as the duration, 1 as a starting percent and 2 as a state id, so a
            // state given here is applied after the progress and wins.
            duration  = array.getInt(0,500).toLong()

            if(array.hasValue(1)){
                mProgress = array.getInt(1,0)
                 initProgress(mProgress/100f)
            }
            if(array.hasValue(2)){
                setState(State.Companion.fromId(array.getInt(2,0)))
            }

        }  finally{
            array.recycle()
        }
        requestLayout()
        animator = ValueAnimator()
        animator?.duration = duration
        animator?.setEvaluator(FloatEvaluator())
        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.addUpdateListener(object:ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                    // The fraction runs 0..1 whatever float values were set, so the bar grows from
                    // zero to mProgress on each run; e.g. mProgress 40 at fraction 0.5 gives 0.2,
                    // a 20% wide bar reading 20%.
                    val value = animator?.animatedFraction ?: throw NullPointerException()
                    val v  = (mProgress/100f) * value
                    if (v > 0) {
                        initProgress(v)
                    } else if(indeterminate) {
                        initProgress(value)
                    }

            }
        })
    }

    fun setIndeterminate(value: Boolean) {
        indeterminate = value
        if (value) {
            animator?.repeatCount = ValueAnimator.INFINITE
            animator?.repeatMode = ValueAnimator.REVERSE
            animator?.duration = 500L
            animator?.setFloatValues(0f,100f)
            animator?.start()
        }else{
            animator?.duration = duration
            animator?.repeatCount = 1
            animator?.repeatMode = ValueAnimator.RESTART
        }
    }

    fun setProgress(progress: Int) {
        animator?.let {
            // A running loop is ended and indeterminate mode left before the new run, so the
            // listener goes back to scaling mProgress.
            if (it.isStarted) {
                setIndeterminate(false)
                showLoader(true)
                animator?.end()
            }
        }
        setState(State.Normal)
        // start and endValue go to setFloatValues, but the listener reads animatedFraction and
        // mProgress, so the bar still grows from 0 to the new percent.
        val start = mProgress/100f
        val endValue = progress/100f
        mProgress = progress
        animator?.setFloatValues(start,endValue)
        animator?.start()
    }

    private fun initProgress(value: Float){
        progressBar.layoutParams.let{
            (it as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = value
        }
        progressBar.requestLayout()
        // Past half width the text sits over the filled bar and is turned white; only setState
        // sets another color.
        if(value > 0.5f){
            text.setTextColor(Color.WHITE)
        }
        // A full bar outside indeterminate mode hands over to Success, which sets the width itself
        // rather than calling back here.
        if(value == 1f && !indeterminate){
            setState(State.Success)
        }else if(!indeterminate) {
            text.text = this.context.getString(R.string.uploading_args, "${(value * 100).toInt()}%")
        } else if(indeterminate){
            text.text = "- - -"
        }
    }
    fun showLoader(show:Boolean){
        loaderView.visibility = if(show)View.VISIBLE else View.GONE
    }
    fun setState(state:State?){
        // A null state, such as an unknown id from fromId, leaves the view unchanged.
        state?.let{
            when(it){
                State.Success->{
                    loaderView.visibility = View.GONE
                    text.setText(R.string.uploaded)
                    root.setBackgroundResource(R.drawable.upload_normal)
                    text.setTextColor(color(context,R.color.white))

                    setRightDrawable(text,drawable(context,R.drawable.ic_check_circle_white_24dp))
                    progressBar.layoutParams.let{
                        (it as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = 1f
                    }
                    progressBar.requestLayout()
                }
                State.Error->{
                    loaderView.visibility = View.GONE
                    initProgress(0f)
                    text.setText(R.string.try_again)
                    root.setBackgroundResource(R.drawable.upload_error)
                    text.setTextColor(color(context,R.color.red))
                    setRightDrawable(text,drawable(context,R.drawable.ic_error_red_24dp))
                }
                State.Normal->{
                    setRightDrawable(text,null)
                    text.setText(R.string.upload_photos)
                    root.setBackgroundResource(R.drawable.upload_normal)
                    text.setTextColor(color(context,R.color.colorAccent2))
                }
            }

        }
    }
    fun reset(){
        initProgress(0f)
        setState(State.Normal)
    }

    enum class State(var id:Int){
        Normal(0),
        Success(1),
        Error(2);
        companion object{
            /**
             * Maps the state attribute's number to an entry, or null when no entry has that id.
             */
            fun fromId(id:Int):State?{
                return values().find{it.id == id}
            }

        }
    }

}
