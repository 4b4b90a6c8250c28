/*
 * Loads the list of competition questions with their answers and shows them in a list. AQuery
 * fetches a JSON array, and each element becomes a Browse entry holding its id, question, answer
 * and day. The entries are handed to CustomAdapter. The progress bar is hidden once the reply is
 * handled, and a failed request shows the error in a toast.
 */
package com.ixvotix.hudaandbinat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry array and the adapter are rebuilt on each successful load.
 */
public class Competition_Browse extends Fragment {
	Browse[] br;
	ListView menu;
    AQuery aq;
    CustomAdapter customAdapter;
    SharedPreferences settings;
	View rootView;
	public static final String sizetext = "sizetext";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.competition_browse, container,
				false);
	    settings = getActivity().getSharedPreferences(sizetext,Context.MODE_PRIVATE);
		menu = rootView.findViewById(R.id.listView1);
		// With no adapter set, the ListView counts as empty and shows the empty element until the
		// callback sets one.
		menu.setEmptyView(rootView.findViewById(R.id.emptyElement));
		aq = new AQuery(getActivity());		
		  aq.progress(R.id.progressBar1).ajax("http://competition.example/api/site/questions",JSONArray.class, new AjaxCallback<JSONArray>(){									
					     @Override
					     public void callback(String url, JSONArray json, AjaxStatus status) {
						       // Only a status message of "OK" is treated as success; otherwise
						       // the toast shows AQuery's error text.
						       if(status.getMessage().equals("OK")){
						    	   
						    	   // An empty array sets no adapter, so the empty element stays
						    	   // visible.
						    	   if(json.length()>0)
						    	   {
						    	   br=new Browse[json.length()];
					    		  for(int i=0; i<json.length();i++)
					    		   {
					    			   JSONObject jobj;
									// A parse error for one element is logged and the loop goes
									// on, so that entry may be null or only partly filled when the
									// adapter gets the array.
									try {
										jobj = json.getJSONObject(i);
										
						    			  br[i] = new Browse();
						    			  // The numeric id and day are stored as strings, e.g. 12
						    			  // becomes "12".
						    			  br[i].setQid((jobj.getInt("id")+""));
						    			  br[i].setTitle(jobj.getString("question"));
						    			  br[i].setAnswer(jobj.getString("answer"));
						    			  br[i].setDay(jobj.getInt("day")+"");
									} catch (JSONException e) {
										e.printStackTrace();
									}
					
					    		  }
					    		  	    			  
					            
					    	        customAdapter = new CustomAdapter(getActivity(), getActivity(),br);
					    	        menu.setAdapter(customAdapter);
					    	        rootView.findViewById(R.id.progressBar1).setVisibility(ProgressBar.INVISIBLE);
					    	        Log.d("hide","yes");
					    	        
						    	   }else
						    	   {
						    		   rootView.findViewById(R.id.progressBar1).setVisibility(ProgressBar.INVISIBLE);
						    	   }
						   }else
						   {
							   Toast.makeText(getActivity(),status.getError() , Toast.LENGTH_SHORT).show();
					    		rootView.findViewById(R.id.progressBar1).setVisibility(ProgressBar.INVISIBLE);
						   }	  
					 }
					});
		  
		return rootView;
	}
	
	
	
}
