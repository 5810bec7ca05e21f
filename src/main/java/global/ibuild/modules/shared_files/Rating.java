/*
 * Holds rating figures read from JSON: an average and a running sum for each of six categories
 * plus an overall figure, a count of ratings and a free-text review. fromJson sets all sixteen
 * fields from keys named exactly like the fields, each read through a Utils helper and passed to
 * the matching setter. The getters and setters store and return values as given, with no checks,
 * so averages, sums and the count are never derived from one another inside this class.
 */
package global.ibuild.modules.shared_files;

import java.io.Serializable;

import org.json.JSONObject;

public class Rating implements Serializable {
    /**
     * Averages per category, filled from the JSON key of the same name; nothing here recomputes
     * them from the sums or the count, so they can disagree if the source does.
     */
    private double avg_professionalism;
    private double avg_quality;
    private double avg_speed;
    private double avg_responsiveness;
    private double avg_courtesy;
    private double avg_reliability;
    private double avg_overall;
    /**
     * Running totals per category, read as doubles like the averages and likewise kept apart from
     * rating_count.
     */
    private double sum_professionalism;
    private double sum_quality;
    private double sum_speed;
    private double sum_responsiveness;
    private double sum_courtesy;
    private double sum_reliability;
    private double sum_overall;
    /**
     * Number of ratings, stored as a whole number; the setter takes a long but getRatingCount
     * hands it back as a double.
     */
    private long rating_count;
    /**
     * Review text as returned by Utils.getString for the review key.
     */
    private String review;

    public double getSum_professionalism() {
        return sum_professionalism;
    }

    public void setSum_professionalism(double sum_professionalism) {
        this.sum_professionalism = sum_professionalism;
    }

    public double getSum_quality() {
        return sum_quality;
    }

    public void setSum_quality(double sum_quality) {
        this.sum_quality = sum_quality;
    }

    public double getSum_speed() {
        return sum_speed;
    }

    public void setSum_speed(double sum_speed) {
        this.sum_speed = sum_speed;
    }

    public double getSum_responsiveness() {
        return sum_responsiveness;
    }

    public void setSum_responsiveness(double sum_responsiveness) {
        this.sum_responsiveness = sum_responsiveness;
    }

    public double getSum_courtesy() {
        return sum_courtesy;
    }

    public void setSum_courtesy(double sum_courtesy) {
        this.sum_courtesy = sum_courtesy;
    }

    public double getSum_reliability() {
        return sum_reliability;
    }

    public void setSum_reliability(double sum_reliability) {
        this.sum_reliability = sum_reliability;
    }

    public double getSum_overall() {
        return sum_overall;
    }

    public void setSum_overall(double sum_overall) {
        this.sum_overall = sum_overall;
    }

    public double getAvg_professionalism() {
        return avg_professionalism;
    }

    public void setAvg_professionalism(double avg_professionalism) {
        this.avg_professionalism = avg_professionalism;
    }

    public double getAvg_quality() {
        return avg_quality;
    }

    public void setAvg_quality(double avg_quality) {
        this.avg_quality = avg_quality;
    }

    public double getAvg_speed() {
        return avg_speed;
    }

    public void setAvg_speed(double avg_speed) {
        this.avg_speed = avg_speed;
    }

    public double getAvg_responsiveness() {
        return avg_responsiveness;
    }

    public void setAvg_responsiveness(double avg_responsiveness) {
        this.avg_responsiveness = avg_responsiveness;
    }

    public double getAvg_courtesy() {
        return avg_courtesy;
    }

    public void setAvg_courtesy(double avg_courtesy) {
        this.avg_courtesy = avg_courtesy;
    }

    public double getAvg_reliability() {
        return avg_reliability;
    }

    public void setAvg_reliability(double avg_reliability) {
        this.avg_reliability = avg_reliability;
    }

    public double getAvg_overall() {
        return avg_overall;
    }

    public void setAvg_overall(double avg_overall) {
        this.avg_overall = avg_overall;
    }

    /**
     * The long field widens implicitly to double on return, so callers get a double; counts beyond
     * 2^53 would no longer be exact.
     */
    public double getRatingCount() {
        return rating_count;
    }

    public void setRatingCount(long rating_count) {
        this.rating_count = rating_count;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    /**
     * Builds a new Rating field by field; adding a field means adding both its setter call here
     * and its JSON key, since nothing maps keys automatically.
     */
    public static Rating fromJson(JSONObject object)
    {
        Rating rating = new Rating();
        rating.setAvg_professionalism(Utils.getDouble(object, "avg_professionalism"));
        rating.setAvg_quality(Utils.getDouble(object, "avg_quality"));
        rating.setAvg_speed(Utils.getDouble(object, "avg_speed"));
        rating.setAvg_responsiveness(Utils.getDouble(object, "avg_responsiveness"));
        rating.setAvg_courtesy(Utils.getDouble(object, "avg_courtesy"));
        rating.setAvg_reliability(Utils.getDouble(object, "avg_reliability"));
        rating.setAvg_overall(Utils.getDouble(object,"avg_overall"));
        rating.setSum_professionalism(Utils.getDouble(object, "sum_professionalism"));
        rating.setSum_quality(Utils.getDouble(object, "sum_quality"));
        rating.setSum_speed(Utils.getDouble(object, "sum_speed"));
        rating.setSum_responsiveness(Utils.getDouble(object, "sum_responsiveness"));
        rating.setSum_courtesy(Utils.getDouble(object, "sum_courtesy"));
        rating.setSum_reliability(Utils.getDouble(object, "sum_reliability"));
        rating.setSum_overall(Utils.getDouble(object, "sum_overall"));
        rating.setReview(Utils.getString(object,"review"));
        // Only the count goes through getObject and toLong instead of getDouble, so it lands in
        // the long field as a whole number rather than a double.
        rating.setRatingCount(Utils.toLong( Utils.getObject( object, "rating_count" ) ) );
        return rating;
    }
}
