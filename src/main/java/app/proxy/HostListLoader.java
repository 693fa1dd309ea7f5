/*
 * Fetches the first page of hosts for a bearer token (up to 100 hosts, newest id first) and shows
 * the active ones in a list dialog. The type value chooses the endpoint and whether entries become
 * DomesticLongProduct or DomesticShortProduct. run() makes a blocking OkHttp call, so it must run
 * on a worker thread. Every outcome is posted back through runOnUiThread. A 200 status posts
 * ListDialogRunnable, any other status posts ToastMessageRunnable with the parsed reply, and any
 * exception posts ErrorToastRunnable. Each of these gets type as its last argument (0 or 1).
 */
package app.proxy;

import com.youhu.vpnproxy.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HostListLoader implements Runnable {
    /**
     * 0 selects the DomesticLongProduct request. Any other value selects the DomesticShortProduct
     * one and is passed on as 1.
     */
    public final int type;
    public final String token;
    public final MainActivity activity;

    public HostListLoader(String token, MainActivity activity, int type) {
        this.type = type;
        this.token = token;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity2;
        String token2;
        switch (this.type) {
            case 0:
                String token3 = this.token;
                activity2 = this.activity;
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    Request.Builder builder = requestBuilder.url("https://www.vendor.example/console/v1/yh_proxy_domestic/host?page=1&limit=100&orderby=id&sort=desc");
                    builder.addHeader("Authorization", "Bearer " + token3);
                    builder.addHeader("Content-Type", "application/json");
                    builder.method("GET", null);
                    // execute() blocks until the server answers, which is why this runnable needs
                    // its own thread.
                    Response response = activity2.httpClient.newCall(builder.build()).execute();
                    ResponseBody body = response.body();
                    // A missing body becomes an empty string, which JSONObject rejects, so that
                    // case ends in the catch block as an error toast.
                    String responseText = body != null ? body.string() : "";
                    // The response is closed only after the body has been read into a string,
                    // because the body can't be read once it is closed.
                    response.close();
                    JSONObject result = new JSONObject(responseText);
                    // optInt gives 0 when "status" is absent, so a reply without it takes the
                    // toast branch.
                    if (result.optInt("status") == 200) {
                        JSONObject data = result.optJSONObject("data");
                        JSONArray hostList = data != null ? data.optJSONArray("list") : null;
                        // A missing "data" or "list" counts as an empty list, so the dialog still
                        // opens, just with no rows.
                        if (hostList == null) {
                            hostList = new JSONArray();
                        }
                        List hosts = new ArrayList();
                        int count = hostList.length();
                        for (int index = 0; index < count; index++) {
                            // getJSONObject throws if an element is not an object, which aborts
                            // the whole load into the error toast.
                            JSONObject hostJson = hostList.getJSONObject(index);
                            JSONArray ipArray = hostJson.optJSONArray("ip_all");
                            ArrayList ipAll = new ArrayList();
                            if (ipArray != null) {
                                int ipCount = ipArray.length();
                                for (int ipIndex = 0; ipIndex < ipCount; ipIndex++) {
                                    ipAll.add(ipArray.getString(ipIndex));
                                }
                            }
                            // The opt getters fill absent fields with "" or 0, so one incomplete
                            // host never stops parsing.
                            hosts.add(new DomesticLongProduct(hostJson.optInt("id"), hostJson.optString("product_name"), hostJson.optString("name"), hostJson.optLong("due_time"), hostJson.optString("user_name"), hostJson.optString("password"), hostJson.optString("ip_first"), ipAll, hostJson.optString("status"), hostJson.optString("project_name")));
                        }
                        ArrayList activeHosts = new ArrayList();
                        for (Object element : hosts) {
                            // The match is exact and case-sensitive, and optString never returns
                            // null, so equals is safe to call. For example, "active" or
                            // "Suspended" hosts are dropped.
                            if (((DomesticLongProduct) element).status.equals("Active")) {
                                activeHosts.add(element);
                            }
                        }
                        activity2.runOnUiThread(new ListDialogRunnable(activity2, activeHosts, 0));
                        return;
                    }
                    activity2.runOnUiThread(new ToastMessageRunnable(activity2, result, 0));
                } catch (Exception e) {
                    activity2.runOnUiThread(new ErrorToastRunnable(activity2, e, 0));
                }
                return;
            default:
                token2 = this.token;
                activity2 = this.activity;
                try {
                    Request.Builder requestBuilder3 = new Request.Builder();
                    // Same flow as type 0 but against the IP host endpoint, with rows built as
                    // DomesticShortProduct.
                    Request.Builder builder2 = requestBuilder3.url("https://www.vendor.example/console/v1/yh_proxy_ip/host?m=7331&page=1&limit=100&orderby=id&sort=desc");
                    builder2.addHeader("Authorization", "Bearer " + token2);
                    builder2.addHeader("Content-Type", "application/json");
                    builder2.method("GET", null);
                    Response response2 = activity2.httpClient.newCall(builder2.build()).execute();
                    ResponseBody body2 = response2.body();
                    String responseText2 = body2 != null ? body2.string() : "";
                    response2.close();
                    JSONObject result2 = new JSONObject(responseText2);
                    if (result2.optInt("status") == 200) {
                        JSONObject data2 = result2.optJSONObject("data");
                        JSONArray ipHostList = data2 != null ? data2.optJSONArray("list") : null;
                        if (ipHostList == null) {
                            ipHostList = new JSONArray();
                        }
                        List hosts2 = new ArrayList();
                        int count2 = ipHostList.length();
                        for (int index2 = 0; index2 < count2; index2++) {
                            JSONObject hostJson2 = ipHostList.getJSONObject(index2);
                            // The name and product_name arguments come in the opposite order from
                            // the DomesticLongProduct call, matching that constructor's own order.
                            hosts2.add(new DomesticShortProduct(hostJson2.optInt("id"), hostJson2.optString("name"), hostJson2.optString("product_name"), hostJson2.optLong("due_time"), hostJson2.optString("pur_auth_user"), hostJson2.optString("pur_auth_passwd"), hostJson2.optString("api_key"), hostJson2.optString("api_url"), hostJson2.optString("status")));
                        }
                        ArrayList activeHosts2 = new ArrayList();
                        for (Object element2 : hosts2) {
                            if (((DomesticShortProduct) element2).status.equals("Active")) {
                                activeHosts2.add(element2);
                            }
                        }
                        activity2.runOnUiThread(new ListDialogRunnable(activity2, activeHosts2, 1));
                        return;
                    }
                    activity2.runOnUiThread(new ToastMessageRunnable(activity2, result2, 1));
                } catch (Exception e2) {
                    activity2.runOnUiThread(new ErrorToastRunnable(activity2, e2, 1));
                }
                return;
        }
    }
}
