/*
 * Shows a draggable window over other apps that presents payment details one pair at a time, a
 * label and a value, for copying to the clipboard. onStartCommand builds the pairs, inflates the
 * layout into a FrameLayout that catches the back key, and adds the result to the WindowManager.
 * One touch listener both drags the window and treats presses on the copy or close views as taps.
 * Each copy stores the current pair and moves on, and onDestroy removes the window.
 */
package global.ibuild.modules.payments_module.services

import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class MpesaClipCarrier : Service() {
    var mWindowsParams: WindowManager.LayoutParams? = null
    private var mView: View? = null
    private var mWindowManager: WindowManager? = null
    /**
     * Window position and raw finger position saved on ACTION_DOWN; ACTION_MOVE adds the finger's
     * travel to them.
     */
    private var initialX: Int? = 0
    private var initialY: Int? = 0
    private var initialTouchX: Float? = 0f
    private var initialTouchY: Float? = 0f
    /**
     * Pairs not yet shown; nextClip removes each one as it displays it.
     */
    lateinit var clips: MutableList<Pair<String, String>>

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val amount = Utils.bdCeiling(SessionManager.session().amountBeingTransactedCurrently.quantity)
        clips = mutableListOf(
            Pair("Paybill", "925893"),
            Pair("Account no.", Utils.getIntentString(intent, ExtrasTag.accountNo)),
            Pair("Amount", amount.toInt().toString())
        )

        //  (1) Inflate LayoutInflater
        mWindowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Removes the window left by an earlier start so repeated starts don't stack overlays.
        mView?.let { mWindowManager?.removeView(it) }
        // The window flags leave out FLAG_NOT_FOCUSABLE, so the overlay can take focus and get key
        // events; Back stops the service, and onDestroy takes the window down.
        val frameLayout = object : FrameLayout(this@MpesaClipCarrier) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                run {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        this@MpesaClipCarrier.stopSelf()
                        return true
                    }
                    return super.dispatchKeyEvent(event)
                }
            }
        }
        val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Given a root, inflate attaches the layout to frameLayout and returns that root, so mView
        // is the key-catching wrapper.
        mView = layoutInflater.inflate(R.layout.mpesa_window_overlay, frameLayout)
        val key = mView?.findViewById<TextView>(R.id.key)
        val value = mView?.findViewById<TextView>(R.id.value)
        val btnCopy = mView?.findViewById<TextView>(R.id.btn_copy)
        val btnClose = mView?.findViewById<Button>(R.id.button2)
        // Trace: the first call shows Paybill and leaves two pairs; copies then show Account no.
        // and Amount; the copy after Amount finds the list empty and stops the service.
        fun nextClip() = run {
            if (clips.isNotEmpty()) {
                val i = clips.removeAt(0)
                animateInOut(key!!)
                animateInOut(value!!)
                key.text = i.first
                value.text = i.second
            } else this@MpesaClipCarrier.stopSelf()
        }


        nextClip()


        //  (2) Implement the touch listener
        mView?.setOnTouchListener(object : View.OnTouchListener {


            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = mWindowsParams?.x
                        initialY = mWindowsParams?.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        //dragging happens... storing x and y positions

                        if (isViewInBounds(btnCopy as View, event.rawX.toInt(), event.rawY.toInt())) {
                            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(key?.text.toString(), value?.text.toString())
                            clipboard.setPrimaryClip(clip)
                            Utils.toast(this@MpesaClipCarrier, getString(R.string.copied_to_clipboard))
                            nextClip()

                        }
                        if (isViewInBounds(btnClose as View, event.rawX.toInt(), event.rawY.toInt())) {
                            this@MpesaClipCarrier.stopSelf()
                        }


                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Example: window x 0, press at rawX 200, finger now at 260, so x becomes
                        // 60.
                        mWindowsParams?.x = initialX!! + (event.rawX - initialTouchX!!).toInt()
                        mWindowsParams?.y = initialY!! + (event.rawY - initialTouchY!!).toInt()
                        mWindowManager?.updateViewLayout(mView, mWindowsParams)

                        //dragging
                    }
                }
                return false
            }
        })


        //  (3) Setup layout parameters
        mWindowsParams = WindowManager.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT,
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, // Draw over any application below
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        )
        mWindowsParams?.gravity = Gravity.TOP
        mWindowManager?.addView(mView, mWindowsParams)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Offsets the view's local drawing rect by its on-screen location. Example: a 200 by 80 view
     * at (100, 400) covers (100,400)-(300,480), so a press at (150, 420) is inside.
     */
    private fun isViewInBounds(view: View, x: Int, y: Int): Boolean {
        val outRect = Rect()
        val location = IntArray(2)
        view.getDrawingRect(outRect)
        view.getLocationOnScreen(location)
        outRect.offset(location[0], location[1])
        return outRect.contains(x, y)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    /**
     * Fades from transparent to opaque over 800 ms after a 20 ms delay, then plays once in
     * reverse.
     */
    private fun animateInOut(view: View) {
        val anim: Animation = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 800
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = 1
        view.startAnimation(anim)

    }

    override fun onDestroy() {
        // Runs however the service stops, including Back, the close view, or running out of pairs.
        mView?.let { mWindowManager?.removeView(it) }
        super.onDestroy()
    }
}
