/*
 * Turns fixed screen points into map coordinates and ground distances, and fetches and draws what
 * lies around the map centre. The map calls onMapDrawFrame on every frame, which keeps the
 * projection current. init then fixes the screen points, looks up and inflates the views, and
 * installs the marker click handler; it must run before getMapData or exit. getMapData projects
 * the points into a centre and two radii in metres and posts them with a role-specific target to
 * list/maplist. On success it updates the count and, optionally, the place name, and redraws area
 * markers (role 0) or estate markers. The same pass rebuilds the comma-separated ids of items
 * flagged in_circle. exit saves the last centre and radii to shared preferences.
 */
package com.baidu.fangmi.ask;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;
import com.baidu.fangmi.util.Utils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the map centre and two radii in step with the map projection. Posts them to list/maplist
 * and draws area markers (role 0) or estate markers (other roles).
 */
public class FangMiMap implements BaiduMap.OnMapDrawFrameCallback
{
    static final String TAG = FangMiMap.class.getSimpleName();

    /**
     * Pixel positions set in init: the screen centre, the point on the centre row at the circle's
     * left edge, and the top-centre of the screen.
     */
    private Point mCenterPoint, mCirclePoint, mScreenPoint;
    /**
     * Null until the first frame callback. While null, calculateCenterSite and calculateRadius
     * keep whatever values they held before.
     */
    private Projection mProjection;
    private LatLng mCenterLatLng;

    /**
     * mAreaView and mEstateView are rebuilt from the inflated info views for every marker.
     * mEstateBitmap is the plain estate icon, created in init and recycled in exit.
     */
    private BitmapDescriptor mEstateView, mEstateBitmap, mAreaView;
    private LinearLayout mMapNumLayout;
    private View mAreaInfoView, mMapnum;
    /**
     * Shared by two paths, each of which rewrites its three text views first: refreshEstateInfo
     * snapshots it into marker icons, and the click handler shows it in an info window.
     */
    View mEstateInfoView;
    private TextView mAreaInfo, mAreaNum, mArea, mMapNum, mMapNumRole;
    TextView mEstateName, mEstateYear, mEstatePrice;

    private DistanceUtil mDistanceUtil;
    /**
     * Distances in metres as decimal strings. They are sent as request parameters and saved by
     * exit.
     */
    private String mCircleRadius, mScreenRadius;
    private String mLongitude, mLatitude;
    /**
     * Comma-separated ids of items whose in_circle parses as true. Each refresh resets them, and
     * they stay null when no item qualifies.
     */
    private String mEstateIds, mAreaIds;

    private RefreshQuestion mRefreshQuestion;
    /**
     * Role of the latest getMapData call. Callbacks compare their own role with it, so an answer
     * for a role the user has left does not draw markers.
     */
    int mRole;
    String mCurNum;
    private SharedPreference mSharedPreference;

    /**
     * Set while a non-reload request for that role is outstanding. They are cleared when its
     * answer or failure arrives. Until then, further non-reload calls for that role return early.
     */
    boolean mIsGetExpertData = false;
    boolean mIsGetOwnerData = false;

    /**
     * Zoom level captured when the request was made. Estates inside the circle get an info-card
     * marker only when it is 18 or more.
     */
    private float mZoomCurLevel;

    BaiduMap mBaiduMap;
    private Context mContext;

    /**
     * Host callbacks. refreshSiteInfo receives position_name when an answer asks for it, and
     * refreshButton runs after markers and ids have been rebuilt.
     */
    public interface RefreshQuestion {
        void refreshSiteInfo(String name);
        void refreshButton();
    }

    public FangMiMap(BaiduMap baiduMap,
                     Context context,
                     LinearLayout layout,
                     TextView areaView,
                     final RefreshQuestion refreshQuestion) {

        mBaiduMap = baiduMap;
        mContext = context;
        mMapNumLayout = layout;
        mArea = areaView;
        mRefreshQuestion = refreshQuestion;

        // Registering for frame callbacks is what keeps mProjection current. init must still be
        // called before the other methods are used.
        mBaiduMap.setOnMapDrawFrameCallback(this);

    }


    /**
     * Projects the screen centre to latitude and longitude. mCenterLatLng is also the reference
     * for calculateRadius, so this must run first, as getMapData does.
     */
    private void calculateCenterSite() {

        if (mProjection != null) {
            mCenterLatLng = mProjection.fromScreenLocation(mCenterPoint);
            mLongitude = Double.toString(mCenterLatLng.longitude);
            mLatitude = Double.toString(mCenterLatLng.latitude);
        }

    }

    /**
     * Example on a 1080x1920 screen: the centre is (540,960), the circle point is (108,960) and
     * the screen point is (540,0). The circle radius is the ground distance spanned by 432 pixels
     * horizontally, and the screen radius is the distance spanned by 960 pixels vertically.
     */
    private void calculateRadius() {

        if (mProjection != null) {
            LatLng circleLatLng = mProjection.fromScreenLocation(mCirclePoint);
            LatLng screenLatLng = mProjection.fromScreenLocation(mScreenPoint);
            mCircleRadius = Double.toString(DistanceUtil.getDistance(circleLatLng, mCenterLatLng));
            mScreenRadius = Double.toString(DistanceUtil.getDistance(screenLatLng, mCenterLatLng));
        }
    }


    /**
     * The layouts are inflated with no parent, so they are standalone views. They serve only as
     * bitmap sources and as info-window content.
     */
    private void initCircle() {

        mMapNum = (TextView) mMapNumLayout.findViewById(R.id.num);
        mMapNumRole = (TextView) mMapNumLayout.findViewById(R.id.role);

        mEstateBitmap = BitmapDescriptorFactory.fromResource(R.drawable.fm_estate);

        LayoutInflater inflater = LayoutInflater.from(mContext.getApplicationContext());
        mAreaInfoView = inflater.inflate(R.layout.fm_areainfo, null);
        mAreaInfo = (TextView) mAreaInfoView.findViewById(R.id.areaname);
        mAreaNum = (TextView) mAreaInfoView.findViewById(R.id.areanum);

        mEstateInfoView = inflater.inflate(R.layout.fm_estateinfo, null);
        mEstateName = (TextView) mEstateInfoView.findViewById(R.id.name);
        mEstateYear = (TextView) mEstateInfoView.findViewById(R.id.year);
        mEstatePrice = (TextView) mEstateInfoView.findViewById(R.id.price);
    }

    /**
     * Every field is a string. Coordinates are later parsed with Double.parseDouble, and in_circle
     * with Boolean.parseBoolean, so only "true" (any case) counts as inside.
     */
    public static class ResultEstate {

        @JsonUtil.JsonField("id")
        public String id;

        @JsonUtil.JsonField("avg_price")
        public String price;

        @JsonUtil.JsonField("build_year")
        public String year;

        @JsonUtil.JsonField("estate_name")
        public String name;

        @JsonUtil.JsonField("latitude")
        public String latitude;

        @JsonUtil.JsonField("longitude")
        public String longitude;

        @JsonUtil.JsonField("in_circle")
        public String circlestatus;

    }

    public static class ResultArea {

        @JsonUtil.JsonField("id")
        public String id;

        @JsonUtil.JsonField("name")
        public String name;

        @JsonUtil.JsonField("latitude")
        public String latitude;

        @JsonUtil.JsonField("longitude")
        public String longitude;

        @JsonUtil.JsonField("estate_num")
        public String num;

        @JsonUtil.JsonField("in_circle")
        public String circlestatus;

    }

    /**
     * refreshAreaInfo reads arealist and refreshEstateInfo reads estatelist. num is the count
     * shown in the number layout.
     */
    public static class Result {

        @JsonUtil.JsonField("position_name")
        public String name;
        @JsonUtil.JsonField("area_list")
        public ResultArea[] arealist;

        @JsonUtil.JsonField("estate_list")
        public ResultEstate[] estatelist;

        @JsonUtil.JsonField("target_num")
        public String num;
    }

    public static class ResultInfo {

        @JsonUtil.JsonField("request_id")
        public String requestId;

        public Result result;
    }

    /**
     * Clears every overlay, then draws one marker per area. For example, ids 3, 5 and 7 with
     * in_circle "true", "false" and "true" give mAreaIds "3,7".
     */
    final void refreshAreaInfo(ResultArea[] areaList) {

        mAreaIds = null;
        mBaiduMap.clear();

        for (int i =0; i < areaList.length; i++) {

            ResultArea areaInfo = areaList[i];
            Double latitude = Double.parseDouble(areaInfo.latitude);
            Double longitude = Double.parseDouble(areaInfo.longitude);

            mAreaInfo.setText(areaInfo.name);
            mAreaNum.setText(areaInfo.num+ "个小区");

            // The snapshot is taken after setText, so each marker shows its own area's name and
            // count even though all areas share a single view.
            mAreaView = BitmapDescriptorFactory.fromView(mAreaInfoView);

            LatLng position = new LatLng(latitude, longitude);
            OverlayOptions option = new MarkerOptions()
                    .position(position)
                    .icon(mAreaView);
            mBaiduMap.addOverlay(option);

            if (Boolean.parseBoolean(areaInfo.circlestatus)) {

                if (mAreaIds == null) {
                    mAreaIds = areaInfo.id;
                } else {
                    mAreaIds = mAreaIds + "," + areaInfo.id;
                }
            }
        }
        mRefreshQuestion.refreshButton();

    }

    /**
     * Maps estate id to the estate from the latest estate answer. The click handler looks estates
     * up here by the id stored in the marker. With a duplicate id, the later entry replaces the
     * earlier one.
     */
    HashMap<String, ResultEstate> mHashMap = new HashMap<String, ResultEstate>();

    /**
     * Every estate gets an icon marker whose Bundle carries its id. Estates inside the circle also
     * get an info-card marker first, but only when the captured zoom is 18 or more. The card
     * markers carry no id, so the click handler ignores them.
     */
    final void refreshEstateInfo (ResultEstate[] estateList) {

        mEstateIds = null;
        mBaiduMap.clear();
        mHashMap.clear();

        for (int i = 0; i < estateList.length; i++) {

            ResultEstate estateInfo = estateList[i];
            mHashMap.put(estateInfo.id, estateInfo);

            Double longitude = Double.parseDouble(estateInfo.longitude);
            Double latitude = Double.parseDouble(estateInfo.latitude);
            LatLng loc = new LatLng(latitude, longitude);


            if (Boolean.parseBoolean(estateInfo.circlestatus)) {

                if (mEstateIds == null) {
                    mEstateIds = estateInfo.id;
                } else {
                    mEstateIds = mEstateIds + "," + estateInfo.id;
                }

                if (mZoomCurLevel >= 18.0f) {

                    mEstateName.setText(estateInfo.name);
                    mEstateYear.setText(estateInfo.year);
                    mEstatePrice.setText(estateInfo.price);

                    // The snapshot is taken after the three texts are set, for the same reason as
                    // the area markers.
                    mEstateView = BitmapDescriptorFactory.fromView(mEstateInfoView);
                    OverlayOptions option = new MarkerOptions()
                            .position(loc)
                            .icon(mEstateView);
                    mBaiduMap.addOverlay(option);
                }
            }

            OverlayOptions option = new MarkerOptions()
                    .position(loc)
                    .icon(mEstateBitmap);
            // This Bundle id is the only link from a clicked marker back to the mHashMap entry.
            Marker marker = (Marker) mBaiduMap.addOverlay(option);

            Bundle bundle = new Bundle();
            bundle.putString("id", estateInfo.id);
            marker.setExtraInfo(bundle);
        }

        mRefreshQuestion.refreshButton();
    }

    final void refreshNumInfo(String num) {

        mMapNum.setText(num);
        mMapNum.invalidate();
    }

    private void refreshRoleInfo(int role) {

        // Role 0 gets one label, and every other role shares the second.
        if (role == 0) {
            mMapNumRole.setText("业内专家");
        } else {
            mMapNumRole.setText("热心业主");
        }
        mMapNumRole.invalidate();
    }

    final void refreshSiteInfo(String name) {

        mRefreshQuestion.refreshSiteInfo(name);
    }

    /**
     * Needs init to have run, since mSharedPreference is set there. The bitmap is recycled only
     * once; a second call finds it null and skips that step.
     */
    public void exit() {

        mSharedPreference.setValue(SharedPreference.LONGITUDE, mLongitude);
        mSharedPreference.setValue(SharedPreference.LATITUDE, mLatitude);
        mSharedPreference.setValue(SharedPreference.CIRCLERADIUS, mCircleRadius);
        mSharedPreference.setValue(SharedPreference.SCREENRADIUS, mScreenRadius);

        if (mEstateBitmap != null) {
            mEstateBitmap.recycle();
            mEstateBitmap = null;
        }
    }

    /**
     * Each getter returns the value from the latest refresh or calculation, which may be null.
     */
    public String getAreaIds() {
        return mAreaIds;
    }

    public String getCenterLatitude() {
        return mLatitude;
    }

    public String getCenterLongitude() {
        return mLongitude;
    }

    public String getIds() {
        return mEstateIds;
    }

    /**
     * Role 0 asks for target_role 1 with ps 5, and any other role asks for target_role 2 with ps
     * 15. A call that is not a reload updates the role label and clears the map before the
     * duplicate check.
     */
    public void getMapData(
            int role,
            String longitude,
            String latitude,
            String circleRadius,
            String screenRadius,
            boolean isMapReload,
            final boolean isRefreshAreaName) {

        Map<String, String> params = new HashMap<String, String>();
        mRole = role;
        // The zoom is captured now and read by refreshEstateInfo when the answer arrives, even if
        // the user has zoomed since.
        mZoomCurLevel = mBaiduMap.getMapStatus().zoom;

        // A reload keeps the current markers until the answer replaces them.
        if (!isMapReload) {
            refreshRoleInfo(role);
            mBaiduMap.clear();
        }

        if (role == 0) {

            params.put("target_role", Integer.toString(1));

            // The guard applies only to calls that are not reloads. Reloads always post and set
            // the flag again.
            if(mIsGetExpertData && !isMapReload) {

                return;
            }

            mIsGetExpertData = true;

        } else {

            params.put("target_role", Integer.toString(2));


            if(mIsGetOwnerData && !isMapReload) {

                return;
            }
            mIsGetOwnerData = true;
        }

        // The centre is recomputed from the projection here, which overwrites anything
        // refreshMapSite stored whenever a projection exists.
        calculateCenterSite();

        // The supplied radii are used only when both are non-null. If either is null, both are
        // recalculated.
        if (circleRadius != null && screenRadius != null) {
            mCircleRadius = circleRadius;
            mScreenRadius = screenRadius;
        } else {
            calculateRadius();
        }
        params.put("circle_radius", mCircleRadius);
        params.put("screen_radius", mScreenRadius);

        params.put("longitude", mLongitude);
        params.put("latitude", mLatitude);

        if (role == 0) {
            params.put("ps", String.valueOf(5));
        } else {
            params.put("ps", String.valueOf(15));
        }

        // A new client is created for each call, and the post gets a null context.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(
                null,
                Constants.getHttpUrl() + "list/maplist",
                new RequestParams(params),
                new HttpResponseHandler() {

                    // A failure leaves the count, ids and place name unchanged. onFinish still
                    // clears the in-flight flag.
                    @Override
                    protected void onFailure(Throwable error, String content) {
                    }

                    @Override
                    protected void onSuccess(String content) {
                        ResultInfo resultInfo = null;
                        Logger.d(TAG, "getMapData post------" + content);
                        try {
                            // A parse exception is printed and nothing is updated.
                            resultInfo = JsonUtil.fromJson(content, ResultInfo.class, false);
                            if (resultInfo != null && resultInfo.result != null) {

                                // An answer for a role the user has since left only names the
                                // place. getQuestionButtonState reads mCurNum.
                                if (role == mRole) {
                                    mCurNum = resultInfo.result.num;
                                    refreshNumInfo(resultInfo.result.num);
                                }

                                if (isRefreshAreaName) {
                                    refreshSiteInfo(resultInfo.result.name);
                                }

                                // Markers are drawn only if the answer's role and the current role
                                // are both 0 or both non-zero. For example, a role 1 answer that
                                // arrives while mRole is 2 still redraws estates.
                                if (role == 0 && mRole == 0) {
                                    refreshAreaInfo(resultInfo.result.arealist);
                                } else if (role != 0 && mRole != 0) {
                                    refreshEstateInfo(resultInfo.result.estatelist);
                                }
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    protected void onFinish() {
                        // After every answer, failure or unparsable body, so the role can load again.
                        if (role == 0) {
                            mIsGetExpertData = false;
                        } else {
                            mIsGetOwnerData = false;
                        }
                    }
                });

    }

    /**
     * True only when the last count for the current role is "0" or empty. It is false before any
     * answer, while mCurNum is null.
     */
    public boolean getQuestionButtonState() {
        return mCurNum != null && (mCurNum.equals("0")||mCurNum.equals(""));
    }

    /**
     * Example at width 1080: the radius is 1080*80/100/2 = 432, so the circle point's x is 540 -
     * 432 = 108.
     */
    public void init() {

        mCenterPoint = new Point();
        mCenterPoint.x = Utils.getScreenWidth(mContext)/2;
        mCenterPoint.y = Utils.getScreenHeight(mContext)/2;

        mCirclePoint = new Point();
        float radius = (Utils.getScreenWidth(mContext)*80/100)/2;
        mCirclePoint.x = (int) (mCenterPoint.x - radius);
        mCirclePoint.y = mCenterPoint.y;

        mScreenPoint = new Point();
        mScreenPoint.x = mCenterPoint.x;
        mScreenPoint.y = 0;

        mDistanceUtil = new DistanceUtil();

        mSharedPreference = SharedPreference.getInstance(mContext);

        initCircle();

        // Only markers in a non-zero role that carry an id in their Bundle open an info window.
        // The handler returns true for every marker.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * 地图 Marker 覆盖物点击事件监听函数
             * @param marker 被点击的 marker
             */
            @Override
            public boolean onMarkerClick(Marker marker){

                ResultEstate estateInfo = null;
                if (mRole != 0) {

                    if (marker.getExtraInfo() != null) {
                        String id = marker.getExtraInfo().getString("id");
                        if (id != null) {

                            // The id is looked up in the estates of the latest estate answer.
                            estateInfo = mHashMap.get(id);
                            LatLng ll = new LatLng(Double.parseDouble(estateInfo.latitude), Double.parseDouble(estateInfo.longitude));

                            mEstateName.setText(estateInfo.name);
                            mEstateYear.setText(estateInfo.year);
                            mEstatePrice.setText(estateInfo.price);

                            InfoWindow infoWindow = new InfoWindow(mEstateInfoView, ll, -40);
                            mBaiduMap.showInfoWindow(infoWindow);
                        }
                    }
                }

                return true;
            }
        });

        // The initial zoom of 15 is below 18, so estate card markers appear only after the user
        // zooms in and requests again.
        MapStatus mapStatus = new MapStatus.Builder()
                .zoom(15).build();

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);

        mBaiduMap.setMapStatus(mapStatusUpdate);
    }

    @Override
    public void onMapDrawFrame(GL10 gl10, MapStatus mapStatus) {
        // The projection is refreshed on every frame, so the next calculation uses the current
        // view.
        mProjection = mBaiduMap.getProjection();
    }

    /**
     * Stores the centre as strings and moves the map there. The next getMapData replaces these
     * strings with the projected centre.
     */
    public void refreshMapSite(Double longitude, Double latitude) {

        mLongitude = Double.toString(longitude);
        mLatitude = Double.toString(latitude);

        LatLng ll = new LatLng(latitude, longitude);
        MapStatus mapStatus = new MapStatus.Builder()
                .target(ll)
                .build();

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);

        mBaiduMap.setMapStatus(mapStatusUpdate);

    }
}
