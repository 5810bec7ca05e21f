package global.ibuild.modules.jobs_module.timesheets.rate_pay

/**
 * An interface used for pay rating options.
 */
interface PayRateOption {

    /**
     * Invoked when the user wants to rate and pay individually.
     */
    fun individually()

    /**
     * Invoked when the user wants to rate and pay as a group.
     */
    fun group()
}
