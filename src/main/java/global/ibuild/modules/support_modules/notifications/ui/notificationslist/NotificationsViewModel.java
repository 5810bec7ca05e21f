/*
 * Fetches the notification list, the unread-notification count and an unread-messages number with
 * Volley, and marks single notifications read, publishing results on LiveData fields owned by this
 * view model. The list, count and read calls post a loading Resource, check connectivity, then
 * either queue a request or post an offline error. Each request callback turns the JSON into a
 * model and routes success or error through setIsSuccesful and setIsError, which pick the target
 * LiveData by the Observes value. Each call returns the same LiveData instance, so new observers
 * also receive the last posted value. A successful read lowers the cached unread count by one and
 * republishes it.
 */
package global.ibuild.modules.support_modules.notifications.ui.notificationslist;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Resource;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.notifications.models.Notification;
import global.ibuild.modules.support_modules.notifications.models.NotificationsResponseModel;
import global.ibuild.modules.support_modules.notifications.models.NotifictionReadResponse;
import global.ibuild.modules.support_modules.notifications.models.UnReadNotificationsResponseModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsViewModel extends ViewModel {

    /**
     * LIST posts here, READ posts to readnotificationsObservable, and COUNT posts to unReadCount.
     * unReadMessages carries a bare Integer with no Resource status.
     */
    private MutableLiveData<Resource<NotificationsResponseModel>> notificationsObservable;
    private MutableLiveData<Resource<NotifictionReadResponse>> readnotificationsObservable;
    private MutableLiveData<Resource<UnReadNotificationsResponseModel>> unReadCount;
    private MutableLiveData<Integer> unReadMessages;
    
    public NotificationsViewModel() {
        notificationsObservable = new MutableLiveData<>();
        readnotificationsObservable = new MutableLiveData<>();
        unReadCount = new MutableLiveData<>();
        unReadMessages = new MutableLiveData<>();
    }

    /**
     * The URL is the list endpoint with the session's user id appended. The result arrives later
     * on the returned LiveData.
     */
    LiveData<Resource<NotificationsResponseModel>> loadNotifications(String page) {

        SessionManager sessionManager = SessionManager.session();
        // Posted first, so observers see LOADING before the success or offline error.
        setIsLoading(Observes.LIST);

        String uri =AppConfig.NOTIFICATIONS_LIST_URL() +sessionManager.getUserId();
        Utils.LogD("Notificaitons Url",uri);

        if (AppConfig.hasActiveInternetConnection(AppController.getAppContext())) {
            executeLoadNotifications(uri);
        } else {
            setIsError(Observes.LIST, AppController.getAppContext().getString(R.string.no_internet_connection_found));
        }
        return notificationsObservable;
    }

    /**
     * If there is no user id or no auth token, no request is queued and no error is posted.
     * Observers are left with the LOADING value just posted.
     */
    public LiveData<Resource<UnReadNotificationsResponseModel>> loadUnReadNotifications(String page) {

        SessionManager sessionManager = SessionManager.session();
        setIsLoading(Observes.COUNT);

        ID.User user_id = sessionManager.getUserId();

        if (user_id != null && sessionManager.sessionAuthorizationTokenAvailable()){
            // The path is the count base, then the user id, then "/unreadnotifications".
            String uri =  AppConfig.UNREAD_NOTIFICATIONS_COUNT() + user_id+"/unreadnotifications";

            if (AppConfig.hasActiveInternetConnection(AppController.getAppContext())) {
                executeUnReadNotifications(uri);
            } else {
                setIsError(Observes.COUNT, AppController.getAppContext().getString(R.string.no_internet_connection_found));
            }

        }

        return unReadCount;
    }

    /**
     * Offline, nothing is requested or posted, and the returned LiveData keeps whatever it last
     * held.
     */
    public LiveData<Integer> loadUnReadMessages() {
        if (AppConfig.hasActiveInternetConnection(AppController.getAppContext())) {
            loadUnreadMessages();
        }
        return unReadMessages;
    }

    /**
     * A GET with an empty JSON body. Success requires Utils.getErrorCode to return 0. Any other
     * code posts the response's "message" text whatever status_code holds. A missing key raises
     * JSONException, whose message is posted and reported to ExceptionHandler.
     */
    private void executeLoadNotifications(String url) {
        HashMap<String, String> params = new HashMap<>();

        JsonObjectRequest postRequest = new IbuildJsonObjectRequest(Request.Method.GET, url,
                new JSONObject(params), response -> {
            try {

                int errorCode = Utils.getErrorCode(response);
                if (errorCode == 0) {
                    NotificationsResponseModel notificationResponseModel = NotificationsResponseModel.fromJson(response);
                    setIsSuccesful(Observes.LIST,notificationResponseModel);
                } else if (response.getInt("status_code") == 200) {
                    setIsError(Observes.LIST,response.getString("message"));
                } else {
                    setIsError(Observes.LIST,response.getString("message"));
                }

            } catch (JSONException e) {
                setIsError(Observes.LIST,e.getMessage());
                ExceptionHandler.handleAndContinue(e, null);
            }

        }, error -> {
            setIsError(Observes.LIST,error.getMessage());
            ExceptionHandler.handleAndContinue(error, null);
        }){
            // Headers are rebuilt from the current session on each send, so a token changed after
            // queuing is still picked up.
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(),NotificationsViewModel.this);
            }
        };
        // Initial timeout 0 ms, at most one retry, and the default backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // All four request builders here queue under this same tag string.
        AppController.getInstance().addToRequestQueue(postRequest, "re_login_social");
    }

    /**
     * Succeeds only when status_code is 200 and error is 0, in which case Gson maps the full body.
     * Every other case posts the "message" field as the error.
     */
    private void executeUnReadNotifications(String url) {
        HashMap<String, String> params = new HashMap<>();

        JsonObjectRequest postRequest = new IbuildJsonObjectRequest(Request.Method.GET, url,
                new JSONObject(params), response -> {

            // The response is serialized once so both org.json and Gson read the same text.
            String responseString = response.toString();

            try {
                JSONObject jsonObject = new JSONObject(responseString);

                if (jsonObject.getInt("status_code") == 200 && jsonObject.getInt("error") == 0) {
                    UnReadNotificationsResponseModel responseModel = new Gson().fromJson(responseString, UnReadNotificationsResponseModel.class);
                    setIsSuccesful(Observes.COUNT,responseModel);
                } else if ((jsonObject.getInt("status_code")) == 200) {
                    setIsError(Observes.COUNT,jsonObject.getString("message"));
                } else {
                    setIsError(Observes.COUNT,jsonObject.getString("message"));
                }

            } catch (JSONException error) {
                setIsError(Observes.COUNT,error.getMessage());
                ExceptionHandler.handleAndContinue(error, null);
            }

        }, error -> {
            setIsError(Observes.COUNT,error.getMessage());
            ExceptionHandler.handleAndContinue(error, null);
        }){
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(),NotificationsViewModel.this);
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest, "re_login_social");
    }

    /**
     * A PUT. Any status_code of 200 counts as success. Errors read "status_message", a different
     * key from the other two requests.
     */
    private void executeReadNotifications(String url) {
        HashMap<String, String> params = new HashMap<>();

        JsonObjectRequest postRequest = new IbuildJsonObjectRequest(Request.Method.PUT, url,
                new JSONObject(params), response -> {

            String responseString = response.toString();

            try {
                JSONObject jsonObject = new JSONObject(responseString);

                if (jsonObject.getInt("status_code") == 200) {
                    NotifictionReadResponse responseModel = new Gson().fromJson(responseString, NotifictionReadResponse.class);
                    setIsSuccesful(Observes.READ,responseModel);
                } else  {
                    setIsError(Observes.READ,jsonObject.getString("status_message"));
                }

            } catch (JSONException error) {
                setIsError(Observes.READ,error.getMessage());
                ExceptionHandler.handleAndContinue(error, null);
            }

        }, error -> {
            setIsError(Observes.READ,error.getMessage());
            ExceptionHandler.handleAndContinue(error, null);
        }){
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(),NotificationsViewModel.this);
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest, "re_login_social");
    }

    /**
     * On success, posts the integer under "data". Failures are only reported to ExceptionHandler
     * and nothing is posted, so observers cannot tell a failure from no answer.
     */
    private void loadUnreadMessages() {
        // The request is only made while pre-release feature 1 is not enabled
        if (SessionManager.session().enablePreReleaseFeature(1)) return;
        // The request carries the user id as the uid query parameter of getUnreadCount, on the
        // base returned by the session's functionsUrl.
        String get_unread_path = SessionManager.session().functionsUrl("https://functions.example/") + "getUnreadCount?uid="+SessionManager.session().getUserId();
        JsonObjectRequest postRequest = new IbuildJsonObjectRequest(Request.Method.GET, get_unread_path,
                new JSONObject(), response -> {

            String responseString = response.toString();

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                Integer unreadMsg = Utils.getInteger(jsonObject, "data");
                unReadMessages.postValue(unreadMsg);

            } catch (JSONException error) {
                ExceptionHandler.handleAndContinue(error, null);
            }

        }, error -> {
            ExceptionHandler.handleAndContinue(error, null);
        }){
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(),NotificationsViewModel.this);
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest, "re_login_social");
    }

    /**
     * Posts a loading Resource with null data to the LiveData that matches observe.
     */
    private void setIsLoading(Observes observe) {
        if (observe == Observes.LIST){
            notificationsObservable.postValue(Resource.loading(null));
        }else if (observe == Observes.READ){
            readnotificationsObservable.postValue(Resource.loading(null));
        }else if (observe == Observes.COUNT){
            unReadCount.postValue(Resource.loading(null));
        }
    }

    /**
     * response is cast to the model for observe, so passing the wrong model throws
     * ClassCastException. For READ, a cached count of 5 is written back as 4 and reposted as a
     * COUNT success. If no count has loaded yet, the exception is swallowed and the read success
     * is still posted.
     */
    private <T> void setIsSuccesful(Observes observe, T response) {
        if (observe == Observes.LIST) {
            notificationsObservable.postValue(Resource.success((NotificationsResponseModel) response));
        } else if (observe == Observes.READ){
            try {
                int count = unReadCount.getValue().data.getCount();
                unReadCount.getValue().data.getData().setNotifications(count - 1);
                setIsSuccesful(Observes.COUNT, unReadCount.getValue().data);
            }catch (Exception e){
                Utils.ignoreException(e);
            }
            readnotificationsObservable.postValue(Resource.success((NotifictionReadResponse) response));
        } else if (observe == Observes.COUNT) {
            unReadCount.postValue(Resource.success((UnReadNotificationsResponseModel) response));
        }

    }

    /**
     * Error resources carry null data, which is why observers keep their previous data on error.
     */
    private void setIsError(Observes observe, String response) {
        if (observe == Observes.LIST) {
            notificationsObservable.postValue(Resource.error(response, null));
        } else if (observe == Observes.READ){
            readnotificationsObservable.postValue(Resource.error(response, null));
        } else if (observe == Observes.COUNT) {
            unReadCount.postValue(Resource.error(response, null));
        }
    }

    /**
     * Returns the mutable field itself, so callers can post to it as well as observe it.
     */
    public MutableLiveData<Resource<UnReadNotificationsResponseModel>> getUnReadCount() {
        return unReadCount;
    }

    public MutableLiveData<Integer> getUnReadMessages() {
        return unReadMessages;
    }

    /**
     * The URL is the read endpoint, then the notification id in string form, then "/read".
     */
    LiveData<Resource<NotifictionReadResponse>> updateNotification(Notification notification) {

        setIsLoading(Observes.READ);
        String url = AppConfig.NOTIFICATIONS_READ()+ notification.getId()+"/read";

        if (AppConfig.hasActiveInternetConnection(AppController.getAppContext())) {
            executeReadNotifications(url);
        } else {
            setIsError(Observes.READ, AppController.getAppContext().getString(R.string.no_internet_connection_found));
        }
        return readnotificationsObservable;
    }

    /**
     * Selects which LiveData setIsLoading, setIsSuccesful and setIsError write to.
     */
    public enum Observes{
        LIST,COUNT,READ
    }
}
