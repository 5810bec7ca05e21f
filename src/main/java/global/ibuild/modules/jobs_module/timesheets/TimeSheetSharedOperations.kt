package global.ibuild.modules.jobs_module.timesheets

import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils

class TimeSheetSharedOperations {

    companion object {

        /**function for calculating the worker's pay from the validated hours!**/
        fun getTimeSheetPay(timeSheet: TimeSheet, job: Jobs_Model): TimeSheet {

            val numberOfActiveSegments = timeSheet.timeSheetSegments.size
            // An empty segment list leaves totalPay and paid unchanged.
            if (numberOfActiveSegments > 0) {//there are time segments here!

                val totalTimeSheetPaidHours = timeSheet.totalDurationForPaidSegments
                var totalHoursForEntireTimeSheet = timeSheet.totalDurationForAllSegments

                // Validated hours on the first segment replace the summed duration of every
                // segment.
                if (timeSheet.timeSheetSegments[0].validatedHours != null) {
                    totalHoursForEntireTimeSheet =
                        timeSheet.timeSheetSegments[0].validatedHours!!.toDouble()
                }
                // Cap on payable hours is the job's hours_per_day times the number of days counted
                // by getMaxHoursAllowedPerJobFromTimeSegments. hours_per_day must be non-null
                // here, or this throws.
                val maxHoursAllowedPerJobFromTimeSegments = getMaxHoursAllowedPerJobFromTimeSegments(
                    timeSheet.timeSheetSegments,
                    job.hours_per_day!!
                )

                //getting hours payable.
                var hoursPayable = totalHoursForEntireTimeSheet - totalTimeSheetPaidHours

                // When the unpaid remainder exceeds the cap, payable is the cap minus what was
                // already paid. If the paid hours already exceed the cap, nothing is payable.
                // With a cap of 16, paid 10 and total 30, payable is 6. With a cap of 16 and paid
                // 20, payable is 0.
                hoursPayable = if (hoursPayable > maxHoursAllowedPerJobFromTimeSegments) {

                    if (maxHoursAllowedPerJobFromTimeSegments < totalTimeSheetPaidHours) {
                        0.0
                    } else {
                        maxHoursAllowedPerJobFromTimeSegments - totalTimeSheetPaidHours
                    }
                } else {

                    // Without validated hours, the subtraction is dropped and
                    // getTotalDuration(true) decides the payable hours.
                    when {
                        timeSheet.timeSheetSegments[0].validatedHours == null -> {
                            timeSheet.getTotalDuration(true)
                        }
                        // When total hours are below the paid hours the difference would be
                        // negative, so the total itself is used.
                        totalHoursForEntireTimeSheet < totalTimeSheetPaidHours -> {
                            totalHoursForEntireTimeSheet
                        }
                        else -> {
                            hoursPayable
                        }
                    }

                }

                //getting the total pay
                timeSheet.totalPay = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                    job.paymentRatePerHourQuantity,
                    hoursPayable,
                    job.payment_scheme,
                    job.hours_per_day ,
                    job.lumpsum_amount_quantity,
                    getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments[0].numberOfLotsDelivered),
                    job.ratePerLotQuantity)

                // Paid uses the same payment scheme as the total pay, applied to the hours already
                // paid, so both amounts stay comparable.
                timeSheet.paid =
                    MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                        job.paymentRatePerHourQuantity,
                        totalTimeSheetPaidHours,
                        job.payment_scheme,
                        job.hours_per_day,
                        job.lumpsum_amount_quantity,
                        getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments[0].numberOfLotsDelivered),
                        job.ratePerLotQuantity)
            }

            return timeSheet
        }

        /** returns the max number of hours allowed for any given number of time segments for a given job's hours per day **/
        fun getMaxHoursAllowedPerJobFromTimeSegments(
            timeSheetSegments: List<TimeSheetSegment>,
            jobHoursPerDay: Double
        ): Double {
            if (timeSheetSegments.isEmpty()) {
                return 0.0
            }
            var count = 1
            val firstSegment = timeSheetSegments[0]

            // Each later segment is compared with the previous segment's day. Days A, A, B and
            // days A, B, B both give count 2; with 8 hours per day that is 16.0.
            for (i: Int in 1 until timeSheetSegments.size) {
                if (Utils.beginningOfDay(timeSheetSegments[i - 1].date)
                        .compareTo(Utils.beginningOfDay(timeSheetSegments[i].date)) != 0
                ) {
                    count += 1
                }
            }
            return count.toDouble() * jobHoursPerDay
        }

        fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double? {
            // Never returns null; a missing lot count becomes 0.0.
            return if (numberOfLotsDelivered != null) {
                numberOfLotsDelivered
            } else {
                0.0
            }
        }

        /**
         * Returns false for a null sheet. It returns true for a sheet with no segments, since
         * nothing is unapproved.
         */
        fun isBulkApproved(selectedTimeSheet: TimeSheet?): Boolean {
            var isBulkApproved = false
            if (selectedTimeSheet != null && selectedTimeSheet.timeSheetSegments != null) {
                var unapprovedCount = 0
                for (segment in selectedTimeSheet!!.timeSheetSegments) {
                    if (!segment!!.isApproved) {
                        unapprovedCount += 1
                    }
                }
                isBulkApproved = unapprovedCount == 0
            }
            return isBulkApproved
        }

        fun getValidatedStatus(worker: Worker_Attendance): Boolean {
            val validatedTimeSegments = ArrayList<Boolean>()
            val notValidatedTimeSegments = ArrayList<Boolean>()
            var isValidated = false

            // Returns true only when there is no active segment, there is at least one segment,
            // and every segment is validated. An empty segment list gives false.
            if (worker.timeSheet != null && worker.timeSheet.activeTimeSheetSegment == null) {

                for (activeTimeSegment in worker.timeSheet.timeSheetSegments) {
                    if (activeTimeSegment.isValidated) {
                        validatedTimeSegments.add(true)
                    } else {// the time segment hasn't been validated!
                        notValidatedTimeSegments.add(false)
                    }
                }
            }
            if (validatedTimeSegments.isNotEmpty() && notValidatedTimeSegments.isEmpty()) {//the timeSegments are validated!
                isValidated = true
            }
            return isValidated
        }

        /** function called to calculate the total number of hours worked by a worker so far.**/
        fun getTotalHoursWorkerdSofar(allTimeTimesheets: List<TimeSheet>): Double {
            var sumTotal = 0.0
            if (allTimeTimesheets.isNotEmpty()) {
                for (timeSheet in allTimeTimesheets) {
                    sumTotal += timeSheet.getTotalDuration(false)

                }
            }

            return sumTotal
        }

        fun getTotalHoursValidatedSofar(allTimeTimesheets: List<TimeSheet>): Double {
            var sumTotal = 0.0
            if (allTimeTimesheets.isNotEmpty()) {
                for (timeSheet in allTimeTimesheets) {
                    if (timeSheet.timeSheetSegments.isNotEmpty()) {//the time sheet has time segments for that day.
                        // Only the first segment's validation flag decides whether the sheet's
                        // hours count.
                        if (timeSheet.timeSheetSegments[0].isValidated) {
                            sumTotal += when {
                                // Validated hours on the first segment take priority over the
                                // payable duration.
                                timeSheet.timeSheetSegments[0].validatedHours != null -> {
                                    timeSheet.timeSheetSegments[0].validatedHours!!.toDouble()
                                }
                                else -> {
                                    timeSheet.totalDurationForPayableSegments
                                }
                            }
                        }
                    }
                }
            }

            return sumTotal
        }

        /**function called to get the hours paid for.**/
        fun getHoursPaidHours(
            hoursForPaidTimeSegments: Double,
            currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double,
            timeSheet: TimeSheet
        ): Double {
            var hoursPayable: Double

            // Hours above the allowed maximum are cut to the maximum. Otherwise the segment list
            // must be non-empty, because the first segment is read.
            if (hoursForPaidTimeSegments > currentJobMaxHoursAllowedForPeriodOfTimeSegments) {//the paid hours surpass the max hours acceptable for a worker.
                hoursPayable = currentJobMaxHoursAllowedForPeriodOfTimeSegments
            } else {
                hoursPayable = if (timeSheet.timeSheetSegments[0].validatedHours != null) {
                    getTotalDurationForPaidSegments(timeSheet)
                } else {
                    hoursForPaidTimeSegments
                }
            }
            return hoursPayable
        }

        /**
         * function called to get the total hours for the time segments that have been paid already.
         */
        fun getTotalDurationForPaidSegments(timeSheet: TimeSheet): Double {
            var duration = 0.0
            for (timeSheetSegment in timeSheet.timeSheetSegments) {
                if (timeSheetSegment.isApproved!!) {
                    duration += timeSheetSegment.totalDuration
                }
            }
            // Validated hours on the first segment replace the sum of the approved durations.
            if (timeSheet.timeSheetSegments[0].validatedHours != null) {
                duration = timeSheet.timeSheetSegments[0].validatedHours!!.toDouble()
            }
            return duration
        }

        /**function called to get the timeSheets that have validated time segments..
         * returns the timeSheets that have a minimum number of one validated segment in them**/
        fun getValidatedTimeSheets(timeSheets: List<TimeSheet>): List<TimeSheet> {
            val validatedTimeSheetsList = mutableListOf<TimeSheet>()

            timeSheets.forEach { timeSheet: TimeSheet ->
                val timeSheetSegments = timeSheet.timeSheetSegments
                val validatedSegmentsList = timeSheetSegments.toList().filter { timeSheetSegment: TimeSheetSegment ->
                    timeSheetSegment.isValidated
                }

                if (validatedSegmentsList.isNotEmpty()) {
                    validatedTimeSheetsList.add(timeSheet)
                }
            }
            return validatedTimeSheetsList
        }

        /**
         * function called to check if all the past time sheets of the given worker are validated!**/
        fun checkPastTimeSheetsValidationStatus(
            worker: Worker_Attendance,
            workerID: ID.User
        ): Boolean {

            val allTimeSegmentsOfTheTimeSheet: MutableList<TimeSheetSegment> = mutableListOf()
            if (allTimeSegmentsOfTheTimeSheet.isNotEmpty()) {
                allTimeSegmentsOfTheTimeSheet.clear()
            }

            if (worker.pastTimeSheets != null && worker.pastTimeSheets.isNotEmpty()) {//the worker has past timesheets!

                for (pastTimeSheet in worker.pastTimeSheets) {//collecting the segments of the past timesheets that belong to this worker

                    // Only segments from past sheets whose user_id matches workerID are checked.
                    // Sheets belonging to other users are ignored.
                    if (ID.User.`is`(workerID, pastTimeSheet.user_id)) {

                        allTimeSegmentsOfTheTimeSheet.addAll(pastTimeSheet.timeSheetSegments)
                    }
                }

            }
            return TimeSheetUtils.verifyAllTimeSheetsValidated(allTimeSegmentsOfTheTimeSheet)
        }
    }


}
