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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same layout and flow as the question list, but with the winners layout, the winners endpoint and
 * Browse2 entries.
 */
public class Competition_Browse2 extends Fragment {
	Browse2[] br;
	ListView menu;
    AQuery aq;
    CustomAdapter2 customAdapter;
    SharedPreferences settings;
	View rootView;
	public static final String sizetext = "sizetext";
	/**
	 * The header view in this layout is reused, and its text is replaced with the winners title on
	 * creation.
	 */
	TextView header;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.competition_browse_winner, container,
				false);
	    settings = getActivity().getSharedPreferences(sizetext,Context.MODE_PRIVATE);
		menu = rootView.findViewById(R.id.listView1);
		// Until the callback sets an adapter, the ListView has none and shows the empty element.
		menu.setEmptyView(rootView.findViewById(R.id.emptyElement));
		header = rootView.findViewById(R.id.textView1);
		header.setText("الفائزون");
		aq = new AQuery(getActivity());		
		  aq.progress(R.id.progressBar1).ajax("http://competition.example/api/site/winners",JSONArray.class, new AjaxCallback<JSONArray>(){									
					     @Override
					     public void callback(String url, JSONArray json, AjaxStatus status) {
						       // Only a status message of "OK" fills the list; on failure the
						       // progress bar is hidden and nothing else is shown.
						       if(status.getMessage().equals("OK")){
						    	   // An empty array leaves no adapter, so the empty element
						    	   // remains visible.
						    	   if(json.length()>0)
						    	   {
						    	   br=new Browse2[json.length()];		    			  
					    		  for(int i=0; i<json.length();i++)
					    		   {
					    			  JSONObject jobj;
									// A parse error for one element is logged and the loop
									// continues, so that entry may be null or only partly filled.
									try {
										jobj = json.getJSONObject(i);
										
						    			  br[i] = new Browse2();
						    			  // The numeric id and day are converted to strings, e.g.
						    			  // day 3 becomes "3".
						    			  br[i].setUid((jobj.getInt("id")+""));
						    			  br[i].setName(jobj.getString("name"));
						    			  br[i].setCountry(jobj.getString("country"));
						    			  br[i].setDay(jobj.getInt("day")+"");
									} catch (JSONException e) {
										e.printStackTrace();
									}
					    		  }
					    	        customAdapter = new CustomAdapter2(getActivity(), getActivity(),br);
					    	        menu.setAdapter(customAdapter);
					    	        Log.d("hide","yes");
					    	        rootView.findViewById(R.id.progressBar1).setVisibility(ProgressBar.INVISIBLE);
					    	   }else
					    	   {
					    		   rootView.findViewById(R.id.progressBar1).setVisibility(ProgressBar.INVISIBLE);
					    	   }
					   		}else
					   		{
					   			rootView.findViewById(R.id.progressBar1).setVisibility(ProgressBar.INVISIBLE);
					   		}	  
					 }
					});
		 
		return rootView;
	}
	
	
	

}
