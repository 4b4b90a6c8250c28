/*
 * Shows the current competition question and lets the user submit an answer to the competition
 * server. On creation it reads the user id, and later the token, from the shared "sizetext"
 * preferences. It fetches the question with AQuery and posts the answer with Volley. The Volley
 * request adds a bearer header built from that id and token. A progress dialog opened by the send
 * button is closed by whichever Volley listener runs. That listener then shows a success or error
 * dialog.
 */
package com.ixvotix.hudaandbinat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

	/**
	 * The stored preferences, uid, the dialog and the view references are kept in fields because
	 * postData and the request callbacks read them after onCreateView has returned.
	 */
	public class Competition_Answer extends Fragment {
		EditText Ans_Qus;
		TextView Qus;
		Button send;
		ScrollView qusArea;
		private ProgressDialog pd;
		TextView empty;
		/**
		 * Preference file name, also used by the browse fragments, so all of them read the same
		 * uid, token and lastTime values.
		 */
		public static final String sizetext = "sizetext";

		Bundle extras;
		AQuery aq;
		SharedPreferences settings;
		/**
		 * qid gets the question's day number when the question loads; Uid is overwritten from
		 * preferences in onCreateView.
		 */
		String qid = "0", Uid = "0";

		/**
		 * The question request starts before the button is set up, so the button can be used while
		 * the question is still loading.
		 */
		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.answer, container,
					false);
			extras = getActivity().getIntent().getExtras();

			Ans_Qus = rootView.findViewById(R.id.ans_qus);
			Qus = rootView.findViewById(R.id.cur_qus);
			empty = rootView.findViewById(R.id.textViewNo);

			qusArea = rootView.findViewById(R.id.customactionbar2);

			send = rootView.findViewById(R.id.send_ans);

			settings = getActivity().getSharedPreferences(sizetext,
					Context.MODE_PRIVATE);
			Uid = settings.getString("uid", "");
			// The stored uid may keep JSON quotes, so every double quote is removed, e.g. the
			// stored value "42" with quotes becomes 42; a missing uid stays empty.
			Uid = Uid.replaceAll("\"", "");
			aq = new AQuery(getActivity());

			// AQuery delivers the callback on the UI thread, so it can change the views directly.
			aq.progress(R.id.progressBar1)
					.ajax("http://competition.example/api/site/question",
							JSONObject.class, new AjaxCallback<JSONObject>() {
								public void callback(String url,
										JSONObject json, AjaxStatus status) {
									// Only a status message of "OK" shows the question area; any
									// other status hides it and shows the empty-state text
									// instead.
									if (status.getMessage().equals("OK")) {
										empty.setVisibility(View.GONE);
										qusArea.setVisibility(View.VISIBLE);
										try {
											Qus.setText(json
													.getString("question"));
											// The numeric day is kept as a string, e.g. day 7
											// gives "7".
											qid = "" + (json.getInt("day"));

										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										empty.setVisibility(View.VISIBLE);
										qusArea.setVisibility(View.GONE);
									}

								}

							});

			// A missing lastTime counts as "1", so answering is allowed unless some other value
			// has been stored.
			if (settings.getString("lastTime", "1").equals("1")) {
				send.setText("ارسل الاجابة");
				send.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (isOnline()) {
							// The check uses the trimmed text, so an answer of only spaces is
							// rejected, but the text sent later is not trimmed.
							if (Ans_Qus.getText().toString().trim().length() > 0) {
								// The dialog cannot be cancelled, so it stays open until a Volley
								// listener dismisses it.
								pd = ProgressDialog.show(getActivity(),
										"الرجاء الانتظار", "جاري الارسال", true,
										false);

								postData();

							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage("الرجاء ادخال اجابة")
										.setCancelable(true)
										.setNegativeButton(
												"حسناً",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage("عفواً هناك خطأ في اتصال الانترنت")
									.setCancelable(true)
									.setNegativeButton(
											"حسناً",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
			} else {
				// In this branch no click listener is attached, so the button only shows the
				// closed label and does nothing when tapped.
				send.setText("انتهى الزمن المحدد للاجابه");
			}

			return rootView;
		}

		/**
		 * Returns true when an active network exists and is connected or connecting; it does not
		 * test whether the server can be reached.
		 */
		public boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
				return true;
			}
			return false;
		}

		/**
		 * Builds a JSON body with the single key "answer" and a POST request with custom headers,
		 * then queues it. The result is reported only through the two listeners, which both rely
		 * on pd having been shown first.
		 */
		public void postData() {
			// Each call to postData fetches the queue again through SingleRequestQueue.create.
			RequestQueue queue = SingleRequestQueue.create(getContext());

			Map<String, String> params = new HashMap<>();
			// Appending "" turns the Editable into its current text, so the body is {"answer":
			// "<typed text>"}.
			params.put("answer", Ans_Qus.getText() + "");

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					Request.Method.POST,
					"https://competition.example/api/v2/forms/competition_answer",
					new JSONObject(params), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.d("huda w bynat",response.toString());
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setMessage("شكرا تمت ارسال اجابتك بنجاح")
							.setCancelable(true)
							.setNegativeButton("حسناً",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											// The answer field is cleared only when the user taps
											// the dialog button, not as soon as the response
											// arrives.
											Ans_Qus.setText("");

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					pd.dismiss();

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// networkResponse is null when no HTTP reply came back, e.g. on a timeout;
					// then no dialog is shown and only the progress dialog is closed.
					NetworkResponse response = error.networkResponse;

					VolleyLog.d("huda w bynat","Error: " + error.getMessage()+error.getStackTrace());

					if (response != null && response.data != null) {
						String errorString = new String(response.data);

						// obj starts empty, so if the body is not JSON every getter below throws
						// and the generic technical-error text is used.
						JSONObject obj = new JSONObject();
						try {
							obj = new JSONObject(errorString);
						} catch (JSONException e) {
							e.printStackTrace();
						}



						// A 422 takes its message from error.email["0"] in the body.
						if (error.networkResponse.statusCode == 422) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getContext());


							try {
								builder.setMessage(obj.getJSONObject("error").getJSONObject("email").getString("0"))
										.setCancelable(true)
										.setNegativeButton("حسناً",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
							} catch (JSONException e) {
								e.printStackTrace();
								builder.setMessage("technical error please contact the Administrator")
										.setNegativeButton("حسناً", null);
							}


							AlertDialog alert = builder.create();
							alert.show();
						} else if (error.networkResponse.statusCode == 401
								|| error.networkResponse.statusCode == 400) {
							// A 401 or 400 takes the message from the top-level "error" string.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getContext());
							try {
								builder.setMessage(obj.getString("error"))
										.setCancelable(true)
										.setNegativeButton("حسناً",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
							} catch (JSONException e) {
								e.printStackTrace();
								builder.setMessage("technical error please contact the Administrator")
										.setNegativeButton("حسناً", null);
							}


							AlertDialog alert = builder.create();
							alert.show();
						} else if (error.networkResponse.statusCode == 404) {
							// A 404 takes the message from the top-level "message" string.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getContext());
							try {
								builder.setMessage(obj.getString("message"))
										.setCancelable(true)
										.setNegativeButton("حسناً",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
							} catch (JSONException e) {
								e.printStackTrace();
								builder.setMessage("technical error please contact the Administrator")
										.setNegativeButton("حسناً", null);
							}


							AlertDialog alert = builder.create();
							alert.show();
						} else {
							// Any other status code gets the fixed technical-error message.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getContext());
							builder.setMessage("technical error please contact the Administrator")
									.setCancelable(true)
									.setNegativeButton("حسناً",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});


							AlertDialog alert = builder.create();
							alert.show();
						}
					}
					// Runs for every error, with or without a response body.
					pd.dismiss();
				}

			}
			) {
				// Volley calls this when the request is sent, so it reads the token current at
				// that time. For example, Uid 42 and token abc give "Bearer 42|abc".
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					headers.put("Authorization", "Bearer " + Uid + "|" + settings.getString("token", ""));
					return headers;
				}
			};

			try {
				// Only header names are logged so the bearer token stays out of the log
				Log.d("huda w bynat",String.valueOf(jsonObjectRequest.getHeaders().keySet()));
			} catch (AuthFailureError authFailureError) {
				authFailureError.printStackTrace();
			}

			// Volley runs the request off the UI thread and delivers the listeners back on the
			// main thread.
			queue.add(jsonObjectRequest);
		}

	}
