/*
 * Runs a registration form: on creation it loads a country list from a web API into a spinner, and
 * the send button first requires a chosen country, then runs Saripaar validation over the
 * annotated text fields. Validation calls back either onValidationFailed, which marks the failing
 * field, or onValidationSucceeded, which checks connectivity, shows a blocking progress dialog and
 * calls postData. postData posts the form as JSON with Volley and reports success, server field
 * errors or a generic failure in dialogs. The selected country id lives in ChooseCountry, and the
 * progress dialog pd is shared between the submit step and the response callbacks that dismiss it.
 */
package com.ixvotix.hudaandbinat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import ir.hamsaa.RtlMaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements Saripaar's listener so that validator.validate() reports its result back to this
 * activity.
 */
public class Competition_Register extends AppCompatActivity  implements Validator.ValidationListener {
    /**
     * The order values give the sequence in which Saripaar checks these rules.
     */
    @Required(order = 1,
            message = "الرجاء ادخال اسم المستخدم")
    EditText Name ;
    @Required(order = 2,
            message = "الرجاء ادخال الايميل")
    @Email(order = 3, message = "الايميل المدخل غير صحيح")
    EditText Email ;
    @Required(order = 4,
            message = "الرجاء ادخال تأكيد الايميل")
    @Email(order = 5, message = "الايميل المدخل غير صحيح")
    EditText EmailConferm ;
    @Password(order = 6,
            message = "الرجاء ادخال كلمه السر")
    @TextRule(order = 7, minLength = 6, message = "الرجاء ادخال 6 عناصر على الاقل")
    EditText PassWard ;
    @ConfirmPassword(order = 8, message = "كلمه السر غير متطابقة")
    @Required(order = 6,
            message = " الرجاء ادخال كلمه السر مرة اخرى")
    EditText PassWardConferm ;
    /**
     * The phone text must parse as a long integer, so separators such as spaces or dashes fail
     * this rule.
     */
    @Required(order = 10,
            message = "الرجاء ادخال رقم الجوال او الهاتف")
    @NumberRule(order = 11, type = NumberRule.NumberType.LONG)
    EditText Phone;


    /**
     * Country ids in the same order as the spinner entries, filled by the countries callback, so
     * spinner position n maps to keys.get(n).
     */
    List<String> keys;
    @Required(order = 9,
            message = "الرجاء ادخال بلد المستخدم")
    EditText country ;

    private ProgressDialog pd;
    public static final String sizetext = "sizetext";
    SharedPreferences settings ;
    Map <String,String> map ;
    SharedPreferences.Editor editor ;
    Validator validator ;
    ImageButton send ;
    AQuery aq ;
    /**
     * Id of the selected country; it stays null until the list loads and a row is selected, and
     * the send button will not validate while it is null.
     */
    String ChooseCountry = null;
    RtlMaterialSpinner spinner ;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

    }
    /**
     * Dismisses the progress dialog, then picks one of two messages by the text of msg.obj: only
     * the JSON string literal "exist", quote marks included, picks the already-registered message.
     * Anything else, including a null obj that concatenates to "null", picks the
     * success-and-activate-by-email message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();

            AlertDialog.Builder alert = new AlertDialog.Builder(Competition_Register.this);
            String message ="";
            if((""+msg.obj).equals("\"exist\"")){
                message ="المستخدم مسجل مسبقا";
            }else {
                message = "تم تسجيل المستخدم بنجاح"+"\n"+"الرجاء الدخول الى ايميلك المسجل لتفعيل حسابك";
            }
            alert.setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton("حسناً", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alert.create().show();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regester_form);

        settings = getSharedPreferences(sizetext, Context.MODE_PRIVATE);

        // The validator reads the annotated EditText fields of this activity, so those fields must
        // be bound before validate() runs.
        validator = new Validator(this);
        validator.setValidationListener(this);
        send = findViewById(R.id.send);
        Name = findViewById(R.id.UserName);
        Email = findViewById(R.id.UserEmail);
        EmailConferm = findViewById(R.id.UserEmailConferm);
        PassWard = findViewById(R.id.UserPassWord);
        PassWardConferm = findViewById(R.id.UserPassWordConferm);
        Phone = findViewById(R.id.UserPhone);
        // Saripaar has no annotation that compares two email fields, so this rule does. It is
        // checked before the annotated rules.
        validator.put(EmailConferm, Rules.eq("الايميل غير متطابق", Email));


        aq = new AQuery(this);
        // AQuery fetches the list asynchronously and runs the callback on the UI thread, so the
        // spinner can be set up directly inside it; progress(null) attaches no progress view.
        aq.progress(null).ajax("https://portal.example/api/site/countries", JSONArray.class,
                new AjaxCallback<JSONArray>() {
                    @Override
                    public void callback(String url, JSONArray countries, AjaxStatus status) {
                        if (countries != null) {
                            try {
                                List<String> names = new ArrayList<>();
                                keys =new ArrayList<>();
                                // Each entry's "text" goes to the display list and its "id" to
                                // keys at the same index. For example, [{"id":"7","text":"A"}]
                                // gives a one-row spinner whose position 0 sets ChooseCountry to
                                // "7".
                                for (int i = 0; i < countries.length(); i++) {
                                    names.add( i, countries.getJSONObject(i).getString("text"));
                                    keys.add(i,countries.getJSONObject(i).getString("id"));
                                }
                                // The spinner is looked up and given an adapter only after the
                                // data arrives, so before that it has no rows and no selection
                                // listener.
                                spinner = findViewById(R.id.country_spinner);
                                spinner.setPaddingSafe(0,0,0,0);
                                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, names);
                                spinner.setAdapter(adapter1);
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Only non-negative positions index into keys; any other
                                        // value leaves ChooseCountry as it was.
                                        if (position >= 0) {
                                            ChooseCountry = keys.get(position);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        ChooseCountry = null;
                                    }
                                });
                            } catch (JSONException e) {
                                // A malformed entry stops setup before the adapter is attached, so
                                // ChooseCountry stays null and sending stays blocked.
                                e.printStackTrace();
                            }

                        } else {
                            // A null array means the request or JSON parse failed; the user sees a
                            // toast and no country can be chosen.
                            Log.d("error",status.getError());
                            Toast.makeText(getApplicationContext(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The country check runs before validation, which guarantees postData a non-null
                // country value.
                if (ChooseCountry == null) {
                    Toast.makeText(Competition_Register.this,"الرجاء اختيار البلد",Toast.LENGTH_SHORT).show();
                }else {
                    validator.validate();
                }
            }
        });

    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {

        // Saripaar passes the view and the rule that failed, and the rule carries the message from
        // its annotation or from the eq rule added in onCreate.
        String message = failedRule.getFailureMessage();

        // EditText fields get focus and an inline error; any other view type falls back to a
        // toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        if (isOnline()) {
            // The dialog is indeterminate and not cancelable, so the user cannot leave it; the
            // Volley listeners in postData dismiss it.
            pd = ProgressDialog.show(Competition_Register.this, "الرجاء الانتظار", "جاري الارسال",
                    true, false);
            postData();
        } else {
            // With no network, no request is sent and no progress dialog is opened.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("عفواً هناك خطأ في اتصال الانترنت")
                    .setCancelable(true)
                    .setNegativeButton("حسناً", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alert.create().show();
        }


    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device has no connection; otherwise the network must be
        // connected or connecting.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }


    public void postData() {
        RequestQueue requestQueue = SingleRequestQueue.create(this);

        Map<String, String> params = new HashMap<>();
        // Concatenating with an empty string turns each Editable into its plain text.
        params.put("name", Name.getText() + "");
        params.put("email", Email.getText() + "");
        params.put("password",PassWard.getText()+"");
        // The confirmation is sent from PassWard; validation has already required PassWardConferm
        // to match it, so the two values are equal at this point.
        params.put("password_confirmation",PassWard.getText()+"");
        params.put("telephone",Phone.getText()+"");
        // Non-null here because the send button only validates when ChooseCountry is set.
        params.put("country",ChooseCountry);

        // The map is serialized as the JSON request body, for example
        // {"name":"x","email":"y",...,"country":"7"}.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://portal.example/api/v2/auth/register", new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("huda w bynat", response.toString());
                // Any successful JSON response is treated as a completed registration, whatever
                // its content.
                AlertDialog.Builder alert = new AlertDialog.Builder(Competition_Register.this);
                alert.setMessage("تم تسجيل المستخدم بنجاح")
                        .setCancelable(true)
                        .setNegativeButton("حسناً", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Closing the dialog also finishes the activity, returning the
                                // user to the previous screen.
                                finish();
                            }
                        });

                alert.create().show();
                // The progress dialog is dismissed after the result dialog is created, on the same
                // thread.
                pd.dismiss();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("huda w bynat", "Error: " + error);
                //if code 422
                if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                    // A 422 status carries field errors, which are gathered here into a single
                    // multi-line message.
                    String message = "";
                    NetworkResponse response = error.networkResponse;
                    if(response != null && response.data != null){
                        // The body bytes are decoded with the platform default charset before JSON
                        // parsing.
                        String jsonError = new String(response.data);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonError);
                            // The match is made on the text of the whole error object, not only on
                            // its keys. If a matched key is missing or is not an array,
                            // getJSONArray throws, and the dialog shows the lines gathered before
                            // that point, then the technical-error line.
                            if (jsonObject.getJSONObject("error").toString().contains("password") &&
                            jsonObject.getJSONObject("error").toString().contains("email")) {
                                // For example, {"error":{"email":["taken"],"password":["short"]}}
                                // enters this branch and yields "taken\nshort\n".
                                JSONArray array = jsonObject.getJSONObject("error").getJSONArray("email");

                                for (int i = 0; i < array.length(); i++) {
                                    message += array.get(i).toString() + "\n";
                                }

                                array = jsonObject.getJSONObject("error").getJSONArray("password");

                                for (int i = 0; i < array.length(); i++) {
                                    message += array.get(i).toString() + "\n";
                                }

                            }
                            else if (jsonObject.getJSONObject("error").toString().contains("email")) {
                                JSONArray array = jsonObject.getJSONObject("error").getJSONArray("email");

                                for (int i = 0; i < array.length(); i++) {
                                    message += array.get(i).toString() + "\n";
                                }

                            }

                            else if (jsonObject.getJSONObject("error").toString().contains("password")) {

                                JSONArray array = jsonObject.getJSONObject("error").getJSONArray("password");

                                for (int i = 0; i < array.length(); i++) {
                                    message += array.get(i).toString() + "\n";
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The technical-error line is appended after any lines already
                            // gathered.
                            message += "technical error please contact the Administrator";
                        }
                    }
                    // If the body is missing, message stays empty and the dialog shows no text. A
                    // body that does not parse shows the technical-error line.
                    AlertDialog.Builder alert = new AlertDialog.Builder(Competition_Register.this);

                    alert.setMessage(message)
                            .setCancelable(true)
                            .setNegativeButton("حسناً", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    alert.create().show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Competition_Register.this);
                    alert.setMessage("technical error please contact the Administrator")
                            .setCancelable(true)
                            .setNegativeButton("حسناً", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alert.create().show();

                }

                // Every error path ends here, so the blocking progress dialog is always closed
                // after an error.
                pd.dismiss();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh header map is built on each call and sets only Content-Type for the JSON
                // body.
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;

            }
        };

        // Adding to the queue starts the request; the result arrives later through onResponse or
        // onErrorResponse.
        requestQueue.add(jsObjRequest);
    }

}
