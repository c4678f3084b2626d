/*
 * Main screen of a parking finder: it shows a map around the device position, asks a server for
 * parking lots within 3000 m of either that position or a chosen search target, and draws one
 * marker per result. The first result is selected and shown in a bottom panel. The map's
 * LocationSource calls activate and deactivate, and the first fix received in onLocationChanged
 * starts a search. onResume reruns the search when a static searchMagneticInfo is pending. The
 * last response stays in mainjson, from which a second page rebuilds a list. A ViewFlipper turns
 * between the map and list pages, and pageType records which page is showing.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.parkapp.bean.SearchMagneticInfo;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;
import framework.util.ICallBack;
import framework.util.Rotate3dAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主页
 */
public class Copy_2_of_MainAct extends BaseActivity implements LocationSource, AMapLocationListener, AMap.OnMarkerClickListener {

	private MapView mapView;
	private AMap aMap;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Latest fix, kept static and null until the first update arrives; doSearch, netErrorFun and
	 * the location button all read it.
	 */
	public static AMapLocation locationNow;
    /**
     * Markers on the map in result order, so a marker's position here gives the number shown in
     * the bottom panel.
     */
    ArrayList<Marker> markerList=new ArrayList<Marker>();
    /**
     * Last search response; initList rebuilds the list page from it.
     */
    public static JSONObject mainjson;
    /**
     * Cleared on the first response, so the version check runs at most once per activity instance.
     */
    boolean needVersionCheck=true;
    /**
     * Pending search target; doSearch consumes it and sets it back to null, so a later resume does
     * not search again.
     */
    public static SearchMagneticInfo searchMagneticInfo;
    /**
     * The same instance is handed to the adapter, so clearing, refilling and calling
     * notifyDataSetChanged updates the list view.
     */
    ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
    /**
     * Set once the first fix has been handled, so later fixes only refresh locationNow and do not
     * search again.
     */
    boolean isLocationSucc=false;
    /**
     * Title of the list page, copied from the search field hint when the list is opened.
     */
    private String pname="";
    private ViewFlipper viewFlipper;
    PageType pageType=PageType.MAIN;
    
	/**
	 * 添加一个marker标记于地图上
	 * @param map
	 * @param icon
	 */
    private void addMarkersToMap(HashMap<String, Object> map,int icon) {
        MarkerOptions markerOption = new MarkerOptions();
        // LatLng takes latitude first, so p_y is used as latitude and p_x as longitude.
        markerOption.position(new LatLng(DdUtil.getDouble(map.get("p_y")), DdUtil.getDouble(map.get("p_x"))));
        markerOption.perspective(true);
        markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
		Marker mk= aMap.addMarker(markerOption);
		// The record is attached to the marker so onMarkerClick can get it back.
		mk.setObject(map);
		markerList.add(mk);
		}
    
    @Override
    public boolean onMarkerClick(Marker marker) {
    	// Every marker is first reset to the plain icon and the clicked one is then highlighted;
    	// index stays 0 if the marker is not found in markerList.
    	int index=0;
    	for (int i = 0; i < markerList.size(); i++) {
    		markerList.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_b));
    		if(markerList.get(i).equals(marker))
    			index=i;
		}
    	marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.poiicon_sel_b));
    	setPoiInfo((HashMap<String, Object>) marker.getObject(), index); 
    	return false;
	}

    HashMap<String, Object> currentPark;
    /**
     * Fills the bottom panel and remembers the record for the details button. Index 0 and name N
     * show as "1.N", and an empty price shows the "-元/时" placeholder.
     */
    private void setPoiInfo(HashMap<String, Object> map,int index){
    	currentPark=map;
    	aq.id(R.id.txt_pname).text((index+1)+"."+ DdUtil.getStr( map.get("p_name")));
    	aq.id(R.id.txt_arr).text(DdUtil.getDistance(DdUtil.getDouble(map.get("distance"))));
    	aq.id(R.id.txt_money).text(DdUtil.getStr( map.get("p_price")).length()==0?"-元/时": DdUtil.getStr( map.get("p_price")));

    }
    
    /**
     * aMap is cached, so map setup runs once. Each button's action runs in onAnimationEnd of the
     * listener passed to DdUtil.setClick.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
        
        DdUtil.setClick(mthis, R.id.img_location,new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
		        // Nothing to centre on until a fix has arrived.
		        if(locationNow!=null)
			        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(locationNow.getLatitude(), locationNow.getLongitude())));
			}
		});
        
        DdUtil.setClick(mthis, R.id.img_write,new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(mthis,SuggestionActivity.class));
			}
		});
        
        
        DdUtil.setClick(mthis,R.id.ll_search,new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				startActivity(new Intent(mthis,ParkSearchActivity.class));
			}
		});
        
        DdUtil.setClick(mthis,R.id.ll_list,new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The hint holds the current place name, either the street of the first fix or the
				// searched name.
				pname=DdUtil.getStr(aq.id(R.id.txt_search).getTextView().getHint());
				changeToList();
			}
		});
        
        DdUtil.setClick(mthis,R.id.ll_info,new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// currentPark stays null until a result has been shown, so the button does nothing
				// before that.
				if(currentPark!=null)
				ParkDetailActivity.start(mthis, DdUtil.getStr(currentPark.get("id")));
			}
		});
    }
    
    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
    	aMap.getUiSettings().setZoomControlsEnabled(false);
    	aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        // Registering this class makes the map call activate and deactivate, which start and stop
        // location updates.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);    	
        aMap.setMyLocationType(3);
        aMap.setOnMarkerClickListener(this);
    }

    
	@Override
	protected void onResume() {
		// Searches only when a target is pending; otherwise the screen keeps its current results.
		doSearch();
		super.onResume();
        mapView.onResume();
	}
	
	private String url;
	/**
	 * Coordinates come from the target when it has both lat and lng. Otherwise they come from the
	 * current fix, or are empty strings when there is none. Name and address are URL-encoded into
	 * the query.
	 */
	void doSearch(){
		if(searchMagneticInfo!=null){
		if(DdUtil.getStr(searchMagneticInfo.getName()).length()>0)
		aq.id(R.id.txt_search).getTextView().setHint(DdUtil.getStr(searchMagneticInfo.getName()));

		// 没有定位结果时不取当前位置坐标
		String lat=locationNow!=null?String.valueOf( locationNow.getLatitude()):"";
		String lng=locationNow!=null?String.valueOf( locationNow.getLongitude()):"";
		if(searchMagneticInfo.getLat()!=null&&searchMagneticInfo.getLng()!=null){
			lat=searchMagneticInfo.getLat();
			lng=searchMagneticInfo.getLng();
		}
		url="http://api.parking.example/tcb/poi/navipoi_parking_xy.do" +
				"?lat="+lat+"&lng="+lng+"" +
						"&distance=3000" +
						"&poiname="+Uri.encode(DdUtil.getStr(searchMagneticInfo.getName()))+"" +
								"&poiaddr="+Uri.encode(DdUtil.getStr(searchMagneticInfo.getAddress()));
		searchMagneticInfo=null;
        // Old markers are removed from the map before new results are drawn.
        for (Marker mk : markerList) {
        	mk.remove();
		}
        markerList.clear();
        // Pushes the stored fix to the map again so the position marker stays shown.
        if(locationNow!=null&&mListener!=null){
        	mListener.onLocationChanged(locationNow);
        }
        // Sends the request, but only when a fix exists.
        netErrorFun();
		}
	}
	

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates while paused; the map calls activate again when the location
		// layer resumes.
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

    /**
     * The platform location callbacks are empty; only the AMapLocation overload below does any
     * work.
     */
    @Override
    public void onLocationChanged(Location location) {
    	
    }

    @Override
    public void onProviderDisabled(String provider) {
    	
    }

    @Override
    public void onProviderEnabled(String provider) {
    	
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	
    }
    
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
            // The first non-null fix shows the position dot, puts the street into the search hint,
            // builds the query from street and address, and searches. Later fixes only replace
            // locationNow.
            if (mListener != null && aLocation!=null) {
            	locationNow=aLocation;
            	if(!isLocationSucc){
            		 mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            		 aq.id(R.id.txt_search).getTextView().setHint(aLocation.getStreet());
            		 url="http://api.parking.example/tcb/poi/navipoi_parking_xy.do" +
         					"?lat="+locationNow.getLatitude()+"&lng="+locationNow.getLongitude()+"" +
         							"&distance=3000&poiname="+locationNow.getStreet()+"" +
         									"&poiaddr="+locationNow.getAddress();
                     netErrorFun();
                    isLocationSucc=true;
            	}
            }
    }
    
    @Override
    public void activate(OnLocationChangedListener listener) {
        // Requests updates at most every 2000 ms or 10 m; the manager is created only once, while
        // it is null.
        mListener = listener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        // Updates are removed before the manager is destroyed, and it is set to null so the next
        // activate creates a new one.
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }
    
    public static enum PageType{MAIN,LIST}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the list page, back returns to the map. On the map page, only a first, non-repeated
        // press exits.
        if (keyCode == KeyEvent.KEYCODE_BACK && pageType==PageType.LIST) {
	        changeToMain();
		}else if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DdUtil.exitApp(mthis);
        } 
        return false;
    } 
	
	/**
	 * SimpleAdapter binds the three text fields; getView adds per-row navigation and detail
	 * buttons, using list.get(position) because list is the adapter's data.
	 */
	public class ListAdapter extends SimpleAdapter {

		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) { 
	    	 final View view = super.getView(position, convertView, parent);  
	    	 final HashMap<String, Object> map=list.get(position);
	    	 DdUtil.setClick(mthis, view.findViewById(R.id.rl_navi),new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						Intent it=new Intent(mthis,NaviActivity.class);
						// Navigation receives p_y as "lat" and p_x as "lon".
						it.putExtra("lat", DdUtil.getDouble( map.get("p_y")));
						it.putExtra("lon", DdUtil.getDouble( map.get("p_x")));
						startActivity(it);
					}
				});
	    	 
	    	 DdUtil.setClick(mthis, view.findViewById(R.id.ll_info),new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if(map!=null)
							ParkDetailActivity.start(mthis, DdUtil.getStr(map.get("id")));
											
					}
				});

	    	 return view;  
		}
	    
	}
	
	private ListAdapter adapter;
	ListView listView;
	
	@Override
	public void netErrorFun() {
        // Without a fix nothing is requested, but super.netErrorFun is still called. Otherwise the
        // camera is set to zoom 15 and tilt 0 before the request is sent.
        if(locationNow!=null){
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        aMap.moveCamera(CameraUpdateFactory.changeTilt(0));
		DdUtil.getJson(mthis, url, DdUtil.LoadingType.PAGELOADING, new OnCallBack() {
			
			@Override
			public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
				mainjson=json;
				markerList.clear();
				ArrayList<HashMap<String, Object>> arr = DdUtil.getResultList(json);
				// When there are results, the camera centres on the first one, it is selected, and
				// the navigation button is wired to it. Markers are then added with only index 0
				// highlighted. When there are none, the panel is hidden and a tip is shown.
				if(arr.size()>0){
					aq.id(R.id.ll_bottom).visible();
				final HashMap<String, Object> map = arr.get(0);
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(DdUtil.getDouble(map.get("p_y")), DdUtil.getDouble(map.get("p_x")))));
				setPoiInfo(map, 0);
				
				DdUtil.setClick(mthis, R.id.rl_navi,new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						Intent it=new Intent(mthis,NaviActivity.class);
						it.putExtra("lat", DdUtil.getDouble( map.get("p_y")));
						it.putExtra("lon", DdUtil.getDouble( map.get("p_x")));
						startActivity(it);
					}
				});
				
				for (int i = 0; i < arr.size(); i++) {
					if(i==0)
				        addMarkersToMap(arr.get(i),R.drawable.poiicon_sel_b);
					else
				        addMarkersToMap(arr.get(i),R.drawable.poiicon_b);
				}
				}else{
					aq.id(R.id.ll_bottom).gone();
					DdUtil.showTip(mthis, "暂无停车场信息");
				}
				if(needVersionCheck){
					needVersionCheck=false;
                      //检查是否有新版本
					DdUtil.getJson(mthis, "http://api.parking.example/tcb/other/versionlist.do?vertype=a&vername="+DdUtil.getAppversion(), new OnCallBack() {
						
						@Override
						public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
							System.out.println(json);
							// The download dialog appears only when the info field is -1 and the
							// result list is not empty.
							if(DdUtil.getInt( DdUtil.getInfoMap(json).get("info"))==-1){
							  ArrayList<HashMap<String, Object>> arr = DdUtil.getResultList(json);
							  if(arr.size()>0){
								  String verinfo =DdUtil.getStr( arr.get(0).get("verinfo"));
								  String link=DdUtil.getStr( arr.get(0).get("verlink"));
								  final String verlink=link.indexOf("http")<0?"http://"+link:link;
								  DdUtil.showDialog(mthis, verinfo, "取消", "去下载", new ICallBack() {
										
										@Override
										public void OnCallBack() {
											try {
												Intent intent = new Intent(); 
											    intent.setAction(Intent.ACTION_VIEW);    
											    intent.setData(Uri.parse(verlink)); 
											    startActivity(intent);  
											} catch (Exception e) {
											}
										}
									});
							  } 
							}
						}
						
						@Override
						public void onGetBinError(String msg) {
						}
						
						@Override
						public void onGet(int percent) {
						}
					});
					
				}
			}
			@Override
			public void onGetBinError(String msg) {
				
			}
			
			@Override
			public void onGet(int percent) {}
		});
        }
		super.netErrorFun();
	}
	
    /**
     * Each half of a flip lasts 200 ms. The incoming page is delayed by the same amount, so the
     * whole turn takes 400 ms.
     */
    int duration = 200;
    /**
     * Zero depth means the rotation has no z translation.
     */
    int depthz = 0;//dip长度
    /**
     * The pivot is the flipper's centre, measured in changeToList and reused by changeToMain.
     */
    float halfWidth;//宽
    float halfHeight;//高
    
	/**
	 * Rewrites each record into display strings before listing it: the third record named N
	 * becomes "3.N", distance is formatted, and an empty price becomes "-元/时". Without mainjson
	 * the list keeps its old rows.
	 */
	private void initList() {
		aq.id(R.id.pname).text(pname);
		if(mainjson!=null){
			list.clear();
	    	ArrayList<HashMap<String, Object>> arr = DdUtil.getResultList(mainjson);
	    	for (int i = 0; i <arr.size(); i++) {
	    		HashMap<String, Object> map=arr.get(i);
	    		map.put("p_name",(i+1)+"."+DdUtil.getStr(map.get("p_name")));
		    	  map.put("distance",DdUtil.getDistance(DdUtil.getDouble(map.get("distance"))));
			      map.put("p_price",DdUtil.getStr( map.get("p_price")).length()==0?"-元/时": DdUtil.getStr( map.get("p_price")));
			      
			      list.add(map);
			}
		    adapter.notifyDataSetChanged();
		}
		
		DdUtil.setClick(mthis, R.id.img_map,new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				changeToMain();
			}
		});
	}
	
	/**
	 * Marks the list page, turns the map page out from 0 to 90 degrees and the list in from -90 to
	 * 0, then fills the list.
	 */
	private void changeToList(){
        pageType=PageType.LIST;
        halfWidth = viewFlipper.getWidth() / 2.0f;
        halfHeight = viewFlipper.getHeight() / 2.0f;
        Rotate3dAnimation in = new Rotate3dAnimation(-90, 0, halfWidth,
                        halfHeight, depthz, false);
        in.setDuration(duration);
        in.setStartOffset(duration);
		viewFlipper.setInAnimation(in);
        Rotate3dAnimation out = new Rotate3dAnimation(0, 90, halfWidth,
                        halfHeight, depthz, false);
        out.setDuration(duration);
        viewFlipper.setOutAnimation(out);
	    viewFlipper.showNext();
	    initList();
	}
	
	/**
	 * Mirror of changeToList using showPrevious. It is only reached from the list page, which only
	 * changeToList sets, so halfWidth and halfHeight are already measured.
	 */
	private void changeToMain(){
        pageType=PageType.MAIN;
        Rotate3dAnimation in = new Rotate3dAnimation(90, 0, halfWidth,
                        halfHeight, depthz, false);
        in.setDuration(duration);
        in.setStartOffset(duration);
		viewFlipper.setInAnimation(in);
        Rotate3dAnimation out = new Rotate3dAnimation(0, -90, halfWidth,
                        halfHeight, depthz, false);
        out.setDuration(duration);
        viewFlipper.setOutAnimation(out);
	    viewFlipper.showPrevious();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main_act);
		super.onCreate(savedInstanceState);
		mapView = findViewById(R.id.map);
		// MapView needs the activity's saved state forwarded to it.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		
		viewFlipper=findViewById(R.id.viewFlipper);
		
		listView=aq.id(R.id.list).getListView();
		// The keys p_name, distance and p_price map in order to the three text views of each
		// poi_info row.
		adapter = new ListAdapter(mthis, list, R.layout.poi_info,
				new String[]{"p_name","distance","p_price"}, new int[] { R.id.txt_pname,R.id.txt_arr,R.id.txt_money });
		listView.setAdapter(adapter);
		// Runs after mapView.onCreate so getMap has a map to return.
		init();
		
		//加载动画
		showLoadingAnim();
		
		DdUtil.CheckNetwork(mthis, true);
		DdUtil.setClick(mthis, R.id.img_back,new BackClick());
	}
	
	/**
	 * Back button in the layout: on the list page it flips back to the map, and on the map page it
	 * closes the activity.
	 */
	private class BackClick implements Animation.AnimationListener {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if(pageType==PageType.LIST){
				changeToMain();
			}else
			finish();
		}
	}
	
}
