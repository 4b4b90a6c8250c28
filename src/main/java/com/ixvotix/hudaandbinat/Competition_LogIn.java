/*
 * Shows a login form inside a support fragment, signs the user in against a JSON web API, and also
 * offers a password-reset request and a link to registration. Pressing login runs the Saripaar
 * validator over the two annotated fields. Only when validation passes and a network is available
 * does postData send the credentials with Volley; its success callback stores the returned user id
 * and access token in private preferences and swaps in Competition_main. The reset flow asks for
 * an address in a dialog and posts it the same way. Each request shows a non-cancelable progress
 * dialog held in pd, and every response or error path dismisses it after showing a result alert.
 */
package com.ixvotix.hudaandbinat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own validation listener, so validator.validate() reports back into
 * onValidationFailed or onValidationSucceeded on this fragment.
 */
public class Competition_LogIn extends Fragment implements Validator.ValidationListener {

    /**
     * The order values make the required check run before the email-format check, so an empty
     * field reports the "required" message rather than the format one.
     */
    @Email(message = "الايميل المدخل غير صحيح",order = 2)
    @Required(message = "الرجاء ادخال الايميل",order = 1)
    EditText Email;

    /**
     * Three ordered rules apply here: the password rule first, then a minimum length of six
     * characters, so a five-character entry fails on the TextRule message.
     */
    @Password(message = "الرجاء ادخال كلمه السر",order = 2)
    @TextRule(message = "الرجاء ادخال 6 عناصر على الاقل",minLength = 6,order = 3)
    EditText PassWard;
    Button LogIn;
    ImageButton NewUser;
    Button ReSendActiveCode;
    Button ForgetPassward;
    /**
     * Holds the input box of the most recent reset dialog; each press of the forget button
     * replaces it, and the positive-button callback reads whatever it then refers to.
     */
    EditText emails;
    /**
     * Selects the branch in handler: 0 for login and 1 for the password reset, both set by the
     * click listeners below; 2 selects a resend-code branch.
     */
    int ButtonClick=0;
    /**
     * Starts at 200 and is only read by handler, where any other value sends login results to the
     * generic failure message.
     */
    int status_code=200;
    Validator validator;
    /**
     * Shared by both requests; it is shown before a request is queued and dismissed at the end of
     * that request's success or error callback.
     */
    private ProgressDialog pd;
    /**
     * Name of the preferences file that receives the uid and token after a successful login.
     */
    public static final String sizetext = "sizetext";
    SharedPreferences.Editor editor;
    SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View LoginForm = inflater.inflate(R.layout.login_form,container,false);
        // This must be set before any request, because the login success callback writes through
        // it.
        settings = getActivity().getSharedPreferences(sizetext,Context.MODE_PRIVATE);

        // The validator scans this fragment's annotated fields, so Email and PassWard must be
        // assigned from the layout before validate() is called.
        validator = new Validator(this);
        validator.setValidationListener(this);

        Email = LoginForm.findViewById(R.id.UserEmail);
        PassWard = LoginForm.findViewById(R.id.UserPassWord);
        LogIn = LoginForm.findViewById(R.id.login);
        NewUser = LoginForm.findViewById(R.id.newUser);
        ForgetPassward = LoginForm.findViewById(R.id.forget);

        // Login never calls postData directly; it goes through validation, whose success callback
        // checks connectivity and then posts.
        LogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the login branch for handler before validation starts.
                ButtonClick=0;
                validator.validate();
            }
        });

        // Registration runs as a separate activity, leaving this fragment in place beneath it.
        NewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newUser=new Intent(getActivity(),Competition_Register.class);
                startActivity(newUser);
            }
        });

        ForgetPassward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the reset branch for handler before the reset dialog opens.
                ButtonClick=1;
                // A fresh EditText is needed each time because a view can only belong to one
                // dialog.
                emails = new EditText(getActivity());
                AlertDialog.Builder semail = new AlertDialog.Builder
                        (getActivity());

                // Cancel just closes the dialog; only the positive button sends a request.
                semail.setTitle("استعادة كلمة المرور")
                        .setMessage("الرجاء ادخال بريدك الالكتروني")
                        .setCancelable(true)
                        .setView(emails)
                        .setNegativeButton("الغاء",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton("استعادة",
                                new DialogInterface.OnClickListener() {
                                    // Connectivity is checked at the moment the button is pressed,
                                    // not when the dialog opened.
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (isOnline()) {
                                            // Indeterminate and not cancelable, so the user cannot
                                            // close it; the Volley callbacks below must dismiss it
                                            // on every path.
                                            pd = ProgressDialog.show(getActivity(), "الرجاء الانتظار",
                                                    "جاري استعادة كلمة المرور", true, false);
                                            RequestQueue queue = SingleRequestQueue.create(getContext());


                                            HashMap<String, String> params = new HashMap<String, String>();

                                            // String concatenation turns the Editable into a
                                            // String; the address is sent as typed, without
                                            // validation.
                                            params.put("email", emails.getText() + "");

                                            JSONObject parameters = new JSONObject(params);

                                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                                    (Request.Method.POST, "https://competition.example/api/v2/password/email", parameters, new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            // The server's reply text is shown as-is in an alert
                                                            // built on the fragment's context.
                                                            AlertDialog.Builder semail = new AlertDialog.Builder
                                                                    (getContext());

                                                            try {
                                                                // If the response has no "message" key, getString
                                                                // throws and the builder stays without message or
                                                                // button, yet it is still created and shown below.
                                                                semail.setMessage(response.getString("message"))
                                                                        .setCancelable(true)
                                                                        .setNegativeButton("حسناً",
                                                                                new DialogInterface.OnClickListener() {
                                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                                        dialog.cancel();
                                                                                    }
                                                                                });

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            AlertDialog alert1 = semail.create();
                                                            alert1.show();
                                                            // Dismissed only after the result alert is shown,
                                                            // keeping the screen blocked until the outcome is
                                                            // visible.
                                                            pd.dismiss();
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // Logged through VolleyLog, which prints only when
                                                            // Volley's debug logging is enabled.
                                                            VolleyLog.d("huda w bynat", "Error: " + error.getMessage());
                                                            NetworkResponse networkResponse = error.networkResponse;
                                                            JSONObject jobj;
                                                            // When no HTTP response arrived (for example a
                                                            // timeout or an unreachable host), networkResponse
                                                            // is null, no alert is shown and only the progress
                                                            // dialog is dismissed below.
                                                            if (networkResponse != null && networkResponse.data != null) {
                                                                // Decodes the body bytes with the platform default
                                                                // charset.
                                                                String jsonError = new String(networkResponse.data);
                                                                // Starts from an empty object so that a non-JSON
                                                                // body leaves jobj empty instead of unassigned; the
                                                                // lookups below then throw and fall back to the
                                                                // technical-error text.
                                                                jobj = new JSONObject();
                                                                try {
                                                                    jobj = new JSONObject(jsonError);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                // A 422 reply is read as a field-validation error,
                                                                // e.g. {"error":{"email":{"0":"text"}}} shows
                                                                // "text".
                                                                if (error.networkResponse.statusCode == 422) {
                                                                    AlertDialog.Builder semail = new AlertDialog.Builder
                                                                            (getContext());
                                                                    try {
                                                                        semail.setMessage(jobj.getJSONObject("error").getJSONObject("email").getString("0"))
                                                                                .setCancelable(true)
                                                                                .setNegativeButton("حسناً",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                                dialog.cancel();
                                                                                            }
                                                                                        });

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        // Any missing key in the nested path lands here and
                                                                        // swaps in the fixed technical-error message.
                                                                        semail.setMessage("technical error please contact the Administrator")
                                                                                .setNegativeButton("حسناً", null);
                                                                    }
                                                                    AlertDialog alert1 = semail.create();
                                                                    alert1.show();
                                                                } else if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                                                                    // For 400 and 401 the body is read as
                                                                    // {"error":"text"}, a flat string rather than the
                                                                    // nested 422 shape.
                                                                    AlertDialog.Builder semail = new AlertDialog.Builder
                                                                            (getContext());
                                                                    try {
                                                                        semail.setMessage(jobj.getString("error"))
                                                                                .setCancelable(true)
                                                                                .setNegativeButton("حسناً",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                                dialog.cancel();
                                                                                            }
                                                                                        });

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        semail.setMessage("technical error please contact the Administrator")
                                                                                .setNegativeButton("حسناً", null);
                                                                    }
                                                                    AlertDialog alert1 = semail.create();
                                                                    alert1.show();
                                                                } else {
                                                                    AlertDialog.Builder semail = new AlertDialog.Builder
                                                                            (getContext());
                                                                    semail.setMessage("technical error please contact the Administrator")
                                                                            .setCancelable(true)
                                                                            .setNegativeButton("حسناً",
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                                            dialog.cancel();
                                                                                        }
                                                                                    });
                                                                    AlertDialog alert1 = semail.create();
                                                                    alert1.show();
                                                                }

                                                            }
                                                            // Runs on every error path, including the
                                                            // no-response case, so the blocking progress dialog
                                                            // always closes.
                                                            pd.dismiss();

                                                        }
                                                    }) {

                                                @Override
                                                public Map<String, String> getHeaders() throws AuthFailureError {
                                                    HashMap<String, String> headers = new HashMap<String, String>();
                                                    headers.put("Content-Type", "application/json; charset=utf-8");

                                                    return headers;
                                                }
                                            };

                                            // Volley runs the request off the main thread and
                                            // delivers both callbacks back on the main thread,
                                            // which is why they can touch dialogs directly.
                                            queue.add(jsonObjectRequest);

                                        } else {
                                            // Offline at press time: nothing is queued and no
                                            // progress dialog is shown, so pd is left untouched.
                                            AlertDialog.Builder ndialog = new AlertDialog.Builder
                                                    (getActivity());
                                            ndialog.setMessage("عفواً هناك خطأ في اتصال الانترنت")
                                                    .setCancelable(true)
                                                    .setNegativeButton("حسناً",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                            AlertDialog alert1 = ndialog.create();
                                            alert1.show();

                                        }

                                    }
                                });

                // The dialog is only built when the forget button is pressed, so the listeners
                // above capture that press's emails box.
                AlertDialog alert = semail.create();
                alert.show();
            }
        });
        return LoginForm;
    }


    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            // Fallback for a failing view that is not an EditText; both annotated fields are
            // EditTexts.
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        // pd is shown here, before postData, so postData assumes it is already showing and its
        // callbacks dismiss it.
        if (isOnline()) {
            pd = ProgressDialog.show(getActivity(), "الرجاء الانتظار",
                    "جاري تسجيل الدخول", true, false);
            postData();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder
                    (getActivity());
            dialog.setMessage("عفواً هناك خطأ في اتصال الانترنت")
                    .setCancelable(true)
                    .setNegativeButton("حسناً",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert1 = dialog.create();
            alert1.show();
        }
    }


    /**
     * Returns false when the system has no active network, since getActiveNetworkInfo then returns
     * null; a network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Posts the current email and password to the login endpoint; it expects pd to be showing, and
     * its callbacks either store the session and switch fragments or show an error alert.
     */
    public void postData() {
        RequestQueue queue = SingleRequestQueue.create(getContext());


        HashMap<String, String> params = new HashMap<String, String>();

        // Reads the fields at send time, so edits made after validation but before this call are
        // what gets sent.
        params.put("email", Email.getText() + "");
        params.put("password", PassWard.getText() + "");

        // Body shape: {"email":"...","password":"..."}.
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, "https://competition.example/api/v2/auth/login", parameters, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // settings must already be set in onCreateView; a fresh editor is taken
                        // for each successful login.
                        editor=settings.edit();
                        try {
                            // If "user_id" is missing, neither value is stored; if only
                            // "access_token" is missing, the uid is stored without a token. Either
                            // way commit still runs and the fragment still switches.
                            editor.putString("uid", response.getString("user_id"));
                            editor.putString("token", response.getString("access_token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // commit writes synchronously and returns only after the values are
                        // persisted, so Competition_main can read them as soon as it starts.
                        editor.commit();

                        // Replaces the login form inside the nested container, without a
                        // back-stack entry, so back does not return to this form.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.nested_fragment_container, new Competition_main()).commit();

                        // Dismissed after the transaction is committed, on the success path only;
                        // the error listener dismisses it on its own paths.
                        pd.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error handling mirrors the reset request, except that 401 is not singled
                        // out here.
                        VolleyLog.d("huda w bynat", "Error: " + error.getMessage());
                        NetworkResponse networkResponse = error.networkResponse;
                        JSONObject jobj;
                        // With no HTTP response (timeout, no route), no alert appears; only the
                        // progress dialog is dismissed.
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = new String(networkResponse.data);
                            jobj = new JSONObject();
                            try {
                                jobj = new JSONObject(jsonError);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A 422 reply shows the first email error from the nested "error"
                            // object, the same shape the reset flow reads.
                            if (error.networkResponse.statusCode == 422) {
                                AlertDialog.Builder ndialog = new AlertDialog.Builder
                                        (getContext());
                                try {
                                    ndialog.setMessage(jobj.getJSONObject("error").getJSONObject("email").getString("0"))
                                            .setCancelable(true)
                                            .setNegativeButton("حسناً",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Reached when the 422 body lacks the error.email."0" path or
                                    // is not JSON.
                                    ndialog.setMessage("technical error please contact the Administrator")
                                            .setNegativeButton("حسناً", null);
                                }
                                AlertDialog alert1 = ndialog.create();
                                alert1.show();
                            } else if (error.networkResponse.statusCode == 400) {
                                AlertDialog.Builder ndialog = new AlertDialog.Builder
                                        (getContext());
                                try {
                                    ndialog.setMessage(jobj.getString("error"))
                                            .setCancelable(true)
                                            .setNegativeButton("حسناً",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ndialog.setMessage("technical error please contact the Administrator")
                                            .setNegativeButton("حسناً", null);
                                }
                                AlertDialog alert1 = ndialog.create();
                                alert1.show();
                            } else {
                                // Covers every other status code, 401 included, with the fixed
                                // technical-error message.
                                AlertDialog.Builder ndialog = new AlertDialog.Builder
                                        (getContext());
                                ndialog.setMessage("technical error please contact the Administrator")
                                        .setCancelable(true)
                                        .setNegativeButton("حسناً",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert1 = ndialog.create();
                                alert1.show();
                            }

                        }
                        // Always runs after the branches above, so the progress dialog closes even
                        // when no alert is shown.
                        pd.dismiss();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }
        };

        // Uses the queue returned by SingleRequestQueue.create for this fragment's context, the
        // same call the reset flow makes.
        queue.add(jsonObjectRequest);

    }


    // Shows the result dialog for the action chosen by ButtonClick.
    private Handler handler = new Handler() {
        // Interprets msg.obj as a string code; its meaning depends on ButtonClick, and the
        // resulting text is shown in an alert only when one was chosen.
        @Override public void handleMessage(Message msg) {
            String loginmessage="";
            // Dismisses pd first, so a message must only arrive while the progress dialog is
            // showing.
            pd.dismiss();
            // Login branch: "0" and "1" map to fixed messages; any reply with more than three
            // comma-separated parts is taken as a successful login.
            if(ButtonClick==0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                if (status_code == 200) {

                    // Codes are compared as text, so an Integer 0 and the String "0" both match.
                    if (("" + msg.obj).equals("0")) {
                        loginmessage = "البيانات المرسله خاطئه";
                    } else if (("" + msg.obj).equals("1")) {
                        loginmessage = "المستخدم غير مفعل" + "\n" + "الرجاء الضغط على رابط التفعيل من خلال ايميلك اذا لم يتم ارسال الرابط الرجاء الضغط على زر (اعادة ارسال كود التفعيل) ";
                    } else if ((("" + msg.obj).split(",")).length > 3) {

                        // Example: "uid:42,a,b,c" splits into four parts; the first, "uid:42",
                        // split on ":" gives "42", which is stored as uid.
                        editor = settings.edit();
                        editor.putString("uid", (("" + msg.obj).split(",")[0]).split(":")[1]);
                        editor.commit();

                        // Same transition as the Volley login success path: replace the nested
                        // container with Competition_main.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.nested_fragment_container, new Competition_main()).commit();

                    } else {
                        loginmessage = "هناك مشكله في تسجيل الدخول الرجاء فحص الانترنت والمحاولة مرة اخرى";
                    }
                } else {
                    loginmessage = "هنا مشكله في تسجيل الدخول الرجاء فحص الانترنت والمحاولة مرة اخرى";
                }

                // Left empty only on the success branch, so no alert follows a successful login.
                if (!loginmessage.equals("")) {
                    dialog.setMessage(loginmessage)
                            .setCancelable(true)
                            .setNegativeButton("حسناً",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert1 = dialog.create();
                    alert1.show();
                }
            } else if(ButtonClick==1){
                AlertDialog.Builder semail = new AlertDialog.Builder
                        (getActivity());
                if (("" + msg.obj).equals("0")) {
                    loginmessage = "المستخدم غير موجود";
                } else if (("" + msg.obj).equals("1")) {
                    loginmessage = "تم الارسال بنجاح";
                } else if (("" + msg.obj).equals("2")) {
                    loginmessage = "فشل في الارسال";
                } else if (("" + msg.obj).equals("3")) {
                    loginmessage = "المستخدم غير مفعل";
                }
                // Unlike the login branch, this alert is shown even when loginmessage is empty.
                semail.setMessage(loginmessage)
                        .setCancelable(true)
                        .setNegativeButton("حسناً",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert1 = semail.create();
                alert1.show();
            }else if(ButtonClick==2){
                AlertDialog.Builder semail = new AlertDialog.Builder
                        (getActivity());
                if (("" + msg.obj).equals("0")) {
                    loginmessage = "فشل في اعادة ارسال كود التفعيل الرجاء التأكد من بريدك الالكتروني";
                } else if (("" + msg.obj).equals("1")) {
                    loginmessage = "تم الارسال بنجاح";
                }
                semail.setMessage(loginmessage)
                        .setCancelable(true)
                        .setNegativeButton("حسناً",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert1 = semail.create();
                alert1.show();
            }
        }
    };

}
