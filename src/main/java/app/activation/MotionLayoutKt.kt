package app.activation

import androidx.constraintlayout.motion.widget.MotionLayout

fun MotionLayout.onTransitionFinished(onFinished : (id : Int) -> Unit){
    // This replaces any listener already set on the layout. Only completion is forwarded, with the
    // id of the state reached, and the other callbacks do nothing.
    setTransitionListener(object : MotionLayout.TransitionListener {
        override fun onTransitionChange(motionLayout: MotionLayout?, startID: Int, endID: Int, progress: Float) {}
        override fun onTransitionStarted(motionLayout: MotionLayout?, startID: Int, endID: Int) {}
        override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
        /**
         * Called when a transition is completed.
         *
         * @param motionLayout    the MotionLayout involved.
         * @param currentId int identifier for the state
         */
        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) = onFinished(currentId)

    })
}
