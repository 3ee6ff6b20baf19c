/*
 * Shows two server-backed finance lists, a statistics list and a detail list, switched by two
 * radio buttons that toggle their visibility. Each list has a request method that posts to its own
 * endpoint. On a "0" flag it hands the "results" array to a matching fill method, which updates
 * the backing list and adapter. A per-list refresh type records what started the request: -1 for
 * the first or a tab-triggered load, which shows the progress dialog, 0 for pull-to-refresh and 1
 * for load-more. The type decides which list animation is stopped and whether rows are replaced or
 * appended. The statistics list is requested once when the screen is created.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.jalvarel.common.adapter.FinanceListAdapter;
import com.jalvarel.common.adapter.StatiListAdapter;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.view.XListView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class FinanceListActivity  extends BaseActivity{
	private RadioButton finance_stati_rb;
	private Resources re=null;
	private CustomProgressDialog  dialog=null;
 	/**
 	 * Backing rows for the statistics adapter, which is built around this same list, so changes
 	 * here appear after notifyDataSetChanged.
 	 */
 	public List<JSONObject> sItems = new ArrayList<JSONObject>();
 	public List<JSONObject> dItems = new ArrayList<JSONObject>(); 
 	private XListView financeList = null;
 	private XListView statiList = null;
 	private  FinanceListAdapter dAdapter=null;
 	private  StatiListAdapter sAdapter=null;
    private Button finance_back_btn=null;
    private RadioButton finance_detail_rb=null;
    /**
     * Origin of the statistics request: -1 until the user first pulls or loads more, then 0 for
     * refresh or 1 for load-more; it is never set back to -1.
     */
    private int sRefreshType = -1;
    private int dRefreshType = -1;   
    /**
     * Offset sent as "nowSize" to the detail endpoint: 0 on refresh and the current row count on
     * load-more, so with 20 rows loaded the next request asks from 20.
     */
    private int nowSize = 0;
    /**
     * Set after the first successful load so that checking the tab again does not request again; a
     * failed load leaves these false, so the next tab selection retries.
     */
    private boolean isStatiSuccess=false;
    private boolean isDetailSuccess=false;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finance_list);
		re=getResources();
		
		finance_back_btn=(Button) findViewById(R.id.finance_back_btn);
		finance_stati_rb=(RadioButton) findViewById(R.id.finance_stati_rb);
		finance_detail_rb=(RadioButton) findViewById(R.id.finance_detail_rb);
		
		statiList=(XListView) findViewById(R.id.statiList);
		financeList=(XListView) findViewById(R.id.financeList); 
		sAdapter= new StatiListAdapter(this,sItems);
		statiList.setPullLoadEnable(true);
		statiList.setAdapter(sAdapter);

		dAdapter= new FinanceListAdapter(this,dItems);
		financeList.setPullLoadEnable(true);
		financeList.setAdapter(dAdapter);
		financeList.setXListViewListener(new XListView.IXListViewListener(){

			@Override
			public void onRefresh() {
				dRefreshType=0;
				nowSize = 0;
				RequestfinanceList();
			}

			@Override
			public void onLoadMore() {
				dRefreshType=1;
				// Read before the request so the offset matches the rows already shown.
				nowSize = dItems.size();
				RequestfinanceList();
			}});
		statiList.setXListViewListener(new XListView.IXListViewListener(){

			@Override
			public void onRefresh() {
				sRefreshType=0;
				RequestStatiList();
			}

			@Override
			public void onLoadMore() {
				sRefreshType=1;
 				// Load-more here refetches the whole statistics list, since this endpoint gets no
 				// offset and the fill method clears rows first.
 				RequestStatiList(); 
			}});
		
		/*返回*/
		finance_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		
		/*统计*/
		finance_stati_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {
				// Checking shows this list and unchecking hides it with GONE, so it takes no
				// space.
				if(isCheck){	
					if(!isStatiSuccess)
					RequestStatiList();
					statiList.setVisibility(View.VISIBLE);
				}else{				
					statiList.setVisibility(View.GONE);
				}
			}			
		});
		/*明细*/
		finance_detail_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {
				if(isCheck){
					if(!isDetailSuccess)
					 RequestfinanceList();
					financeList.setVisibility(View.VISIBLE);
				}else{				
					financeList.setVisibility(View.GONE);
				}
			}
		});
		 // This first load runs with sRefreshType still -1, so it shows the progress dialog.
		 RequestStatiList();
	}
	/**财务统计*/	
	public void RequestStatiList() {
			if(Tools.isNetwork(FinanceListActivity.this)){
				// Only a first or tab-triggered load shows a dialog; pull and load-more use the
				// list's own indicator.
				if(sRefreshType==-1){
					dialog=Tools.cereateProgressDialog(this, re.getString(R.string.finance_request_stati_title), 1);
					dialog.show();
				}
				JSONObject fJson= new JSONObject();
	            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
	            post.post(Tools.getURL(fJson, "user/freeList.do"), new ResponseResultHandler<String>() {
		            @Override
		            public void onSuccess(String t) {
		                super.onSuccess(t);
		                // Both lists share the dialog field, so this cancels whichever dialog was
		                // created most recently.
		                if(dialog!= null){
			            	dialog.cancel();
			            }  
		                try {
			            	JSONObject jsonObject=new JSONObject(t);
			            	String resultCord=jsonObject.getString("flag");
			            	if(resultCord.equals("0")){
			            		JSONArray jsonArray=jsonObject.getJSONArray("results"); 	
			            		SetStatiListViewAdapter(jsonArray);
			            		isStatiSuccess=true;
			            	} else if(resultCord.equals("100")){
			            	}else{ 
			            		// Flags other than "0" and "100" stop the matching list animation
			            		// and show an error. On "100" nothing further happens after the
			            		// dialog closes.
			            		if(sRefreshType==0){
			            			statiList.stopRefresh();
								}else if(sRefreshType==1){
									statiList.stopLoadMore();
								}
			            		Tools.showToast(FinanceListActivity.this, re.getString(R.string.request_error_title));
			            	}
		                } catch (JSONException e) {
		                	
		                    e.printStackTrace();
		                    if(sRefreshType==0){
		                    	statiList.stopRefresh();
		                    }else if(sRefreshType==1){
		                    	statiList.stopLoadMore();
		                    }
		                    Tools.showToast(FinanceListActivity.this, re.getString(R.string.request_error_title));
		                }   
		            }
		            @Override
		            public void onFailure(Throwable t, String strMsg) {
			                super.onFailure(t, strMsg);
			                if(dialog!= null){
				            	dialog.cancel();
				            }  
			                if(sRefreshType==0){
		            			statiList.stopRefresh();
							}else if(sRefreshType==1){
								statiList.stopLoadMore();
							}
			                Tools.showToast(FinanceListActivity.this, re.getString(R.string.request_error_title));		            	
			         }
	            });					
			}	else{
 			// Without network no request is made, but a pending pull or load-more animation is
 			// still stopped; with type -1 nothing visible changes.
 			if(sRefreshType==0){
					statiList.stopRefresh();
				}else if(sRefreshType==1){
					statiList.stopLoadMore();
				} 
			}					
	}
	
	/**财务明细*/
	public void RequestfinanceList() {
		if(Tools.isNetwork(FinanceListActivity.this)){
			if(dRefreshType==-1){
				dialog=Tools.cereateProgressDialog(this, re.getString(R.string.finance_request_title), 1);
				dialog.show();
			}
			JSONObject fJson= new JSONObject();
			try {
				// If adding the offset fails, the request still goes out without it.
				fJson.put("nowSize", nowSize);
			} catch (JSONException e1) { 
				e1.printStackTrace();
			}
            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
            post.post(Tools.getURL(fJson, "account/list.do"), new ResponseResultHandler<String>() {
	            @Override
	            public void onSuccess(String t) {
	                super.onSuccess(t);
	                if(dialog!= null){
		            	dialog.cancel();
		            }  
	                try {
		            	JSONObject jsonObject=new JSONObject(t);
		            	String resultCord=jsonObject.getString("flag");
		            	if(resultCord.equals("0")){
		            		// "results" must be an array; a missing or non-array value throws
		            		// JSONException and takes the error path below.
		            		JSONArray jsonArray=jsonObject.getJSONArray("results"); 	
		            		SetDetailListViewAdapter(jsonArray);
		            		isDetailSuccess=true;
		            	} else if(resultCord.equals("100")){		            		
		            	}else{ 
		            		if(dRefreshType==0){
		            			financeList.stopRefresh();
							}else if(dRefreshType==1){
								financeList.stopLoadMore();
							}

		            		Tools.showToast(FinanceListActivity.this, re.getString(R.string.request_error_title));
		            	}
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                    if(dRefreshType==0){
	                    	financeList.stopRefresh();
	                    }else if(dRefreshType==1){
	                    	financeList.stopLoadMore();
	                    }
	                    Tools.showToast(FinanceListActivity.this, re.getString(R.string.request_error_title));
	                }   
	            }

	            @Override
	            public void onFailure(Throwable t, String strMsg) {
		                super.onFailure(t, strMsg);
		                if(dialog!= null){
			            	dialog.cancel();
			            }  
		                if(dRefreshType==0){
	            			financeList.stopRefresh();
						}else if(dRefreshType==1){
							financeList.stopLoadMore();
						}
 		                Tools.showToast(FinanceListActivity.this, re.getString(R.string.request_error_title));		            	
		           }
            });					
		}	else{
		if(dRefreshType==0){
			financeList.stopRefresh();
		}else if(dRefreshType==1){
			financeList.stopLoadMore();
		} 
		}					
}
	
    /**财务统计刷新**/
    public void SetStatiListViewAdapter(JSONArray jsonObject){   	
		// Stops the animation that started this load, then replaces all rows whatever the type.
		if (sRefreshType == 0) {
			statiList.stopRefresh(); 
 	    }else if (sRefreshType == 1) {
 	    	statiList.stopLoadMore();
		}
		sItems.clear();
		for (int i = 0; i < jsonObject.length(); i++) {
			try {
				 // A row that cannot be read as an object is skipped, and the remaining rows are
				 // still added.
				 sItems.add(sItems.size(),jsonObject.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		sAdapter.notifyDataSetChanged();
		if(sRefreshType == 0){
			// After a pull-to-refresh the list is moved back to row 0.
			statiList.requestFocusFromTouch();
			statiList.setSelection(0);
		}    	 
	 }
	 
	 /**财务明细刷新**/
    public void SetDetailListViewAdapter(JSONArray jsonObject){
    	// Only a refresh clears existing rows. Load-more and the -1 first load append, so a page
    	// of 10 after 20 rows gives 30.
    	if (dRefreshType == 0) {
        	financeList.stopRefresh();
        	dItems.clear();
		} else if (dRefreshType == 1) {
			financeList.stopLoadMore();
 		}		 		
	 		for (int i = 0; i < jsonObject.length(); i++) {
					try {
						dItems.add(dItems.size(),jsonObject.getJSONObject(i));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
 		 }
 	  
	 		dAdapter.notifyDataSetChanged();
    		if(dRefreshType == 0){
    			financeList.requestFocusFromTouch();
    			financeList.setSelection(0);
    		}  
    }    
		 
		@Override
		public void onDestroy() {
			super.onDestroy();
			// The adapters hold these same lists, so clearing them here empties the adapters' data
			// too.
			sItems.clear();
			dItems.clear();
			
		}
}
