/*
 * Backs a track-editing map screen: it loads a travel's points per pad id from the shared
 * TravelManager on background threads, publishes them through LiveData, and turns them into
 * osmdroid polylines, markers and a padded bounding box. The user's selected markers (held in
 * selectedMarkers) mark a range of point ids that getPathPoints resolves, and that range drives
 * preview drawing, section splitting and point deletion. Edits change the point lists inside
 * tracksListData in place and then post the same map again, so loadPoint must have run before any
 * method that reads tracksListData.getValue(). Delete calls can queue assigned points in
 * assignedPoints, and saveTrack later deletes them from the server, writes the edited track and
 * corrects the travel's total time and distance using the per-pad values that loadPoint stored in
 * defaultParams.
 */
package com.app.LiveGPSTracker.app.trackedit;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.MapFragment;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class TrackEditViewModel extends AndroidViewModel {
	
	private final String Tag = this.getClass().getName();
	
	/**
	 * Starts as false in the constructor and is posted true by splitPath, deletePoints and
	 * deletePoint; isTrackChanged unboxes it, which is safe only because it is never left null
	 * here.
	 */
	private MutableLiveData<Boolean> trackChanged = new MutableLiveData<>();
	
	/**
	 * Time and distance of each pad's track as first loaded, keyed by pad id; saveTrack subtracts
	 * these from the travel totals and adds the edited values in their place.
	 */
	private HashMap<Integer, TrackParams> defaultParams = new HashMap<>();
	
	private int oldMapLayer = 0;
	/**
	 * Holds one of the three *_MODE_SELECT constants below; it starts as SINGLE_MODE_SELECT.
	 */
	private int selectMode = 0;
	
	public static final int SINGLE_MODE_SELECT = 0;
	public static final int MULTIPLY_MODE_SELECT = 1;
	public static final int LINK_MODE_SELECT = 2;
	
	/**
	 * Editable points per pad id. Edit methods change these lists in place and post the same map
	 * again so that observers fire.
	 */
	private final MutableLiveData<HashMap<Integer, ArrayList<TravelManager.TravelPoint>>> tracksListData
			= new MutableLiveData<>();
	
	/**
	 * Shallow clone of the loaded map: the map is a new object, but its point lists are the same
	 * objects as in tracksListData.
	 */
	private final MutableLiveData<HashMap<Integer, ArrayList<TravelManager.TravelPoint>>> tracksOriginalData
			= new MutableLiveData<>();
	
	/**
	 * A single instance that calcBoundingBox and setNewBoundingBox overwrite through set(), so
	 * callers holding it see later changes.
	 */
	private final BoundingBox boundingBox = new BoundingBox();
	
	/**
	 * Set to true by calcBoundingBox when any loaded point counts as sent; the shown code never
	 * sets it back to false.
	 */
	private boolean trackSendedOnServer = false;
	
	private final MutableLiveData<Boolean> taskRunning = new MutableLiveData<>();
	
	/**
	 * Palette: index 0 is the user's track color preference, falling back to color1, and
	 * redrawSelectedMarkers uses index 0 when it gets -1 as the color.
	 */
	private final List<Integer> colors;
	
	/**
	 * Overlays built by drawPath, posted from its worker thread.
	 */
	private final MutableLiveData<List<Overlay>> pathsData = new MutableLiveData<>();
	
	/**
	 * Emits each marker made by drawPath when it is clicked; the listeners return true, so the
	 * click is treated as handled.
	 */
	private MutableLiveData<Marker> markerClickedData = new MutableLiveData<>();
	
	private Marker selectedMarker = null;
	/**
	 * Result code posted by saveTrack; it is 0 when no update call returned a value.
	 */
	private MutableLiveData<Integer> saveTrackResult = new MutableLiveData<>();
	
	/**
	 * Preview overlays for the selected range, built by drawDeletedPath.
	 */
	private MutableLiveData<List<Overlay>> temPathData = new MutableLiveData<>();
	
	private Context context;
	private SharedPreferences preferences;
	
	private int currentMapType;
	private String mapFolder;
	private String mapsForgeFolder;
	/**
	 * Assigned points waiting for server deletion; deletePoints and deletePoint add to it when
	 * asked, and saveTrack drains it.
	 */
	private ArrayList<TravelManager.TravelPoint> assignedPoints;
	private TravelManager travelManager;

	/**
	 * Markers picked on the map. getPathPoints needs at least two, deletePoints needs exactly two,
	 * and redrawSelectedMarkers highlights only when there are exactly two.
	 */
	private ArrayList<Marker> selectedMarkers;
	
	/**
	 * Reads the map layer, map folders and track color from default preferences and builds the
	 * 13-color palette, so values read here reflect the preferences at creation time.
	 */
	public TrackEditViewModel(Application application) {
		super(application);

		trackChanged.setValue(false);

		assignedPoints = new ArrayList<>();
		
		context = application.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		currentMapType = preferences.getInt("map_layer_type", 0);
		
		mapFolder = preferences.getString("pref_map_folder", Commons.getMapPath(context));
		mapsForgeFolder = preferences.getString("pref_mapsforge_folder", Commons.getMapsforgePath(context));
		
		colors = new ArrayList<>();
		// The first entry follows the user's chosen track color, while the remaining twelve come
		// from fixed resources.
		colors.add(preferences.getInt("track_color", context.getResources().getColor(R.color.color1)));
		colors.add(context.getResources().getColor(R.color.color2));
		colors.add(context.getResources().getColor(R.color.color3));
		colors.add(context.getResources().getColor(R.color.color4));
		colors.add(context.getResources().getColor(R.color.color5));
		colors.add(context.getResources().getColor(R.color.color6));
		colors.add(context.getResources().getColor(R.color.color7));
		colors.add(context.getResources().getColor(R.color.color8));
		colors.add(context.getResources().getColor(R.color.color9));
		colors.add(context.getResources().getColor(R.color.color10));
		colors.add(context.getResources().getColor(R.color.color11));
		colors.add(context.getResources().getColor(R.color.color12));
		colors.add(context.getResources().getColor(R.color.color13));
		
		// May be null; most methods check travelManager before using it.
		travelManager = App_Application.getInstance().getTravelManager();

		selectedMarkers = new ArrayList<>();
	}
	
	public String getMapFolder() {
		return mapFolder;
	}
	
	public void setMapFolder(String mapFolder) {
		this.mapFolder = mapFolder;
	}
	
	public int getCurrentMapType() {
		return currentMapType;
	}
	
	public void setCurrentMapType(int currentMapType) {
		this.currentMapType = currentMapType;
	}
	
	public String getMapsForgeFolder() {
		return mapsForgeFolder;
	}
	
	public int getSelectMode() {
		return selectMode;
	}
	
	public void setSelectMode(int selectMode) {
		this.selectMode = selectMode;
	}
	
	public void setMapsForgeFolder(String mapsForgeFolder) {
		this.mapsForgeFolder = mapsForgeFolder;
	}
	
	public int getOldMapLayer() {
		return oldMapLayer;
	}
	
	public void setOldMapLayer(int oldMapLayer) {
		this.oldMapLayer = oldMapLayer;
	}
	
	public List<Integer> getColors() {
		return colors;
	}
	
	/**
	 * Allows editing unless the travel is the current one while the GPS service runs, or there is
	 * no manager or current travel. Example: current travel 5 with the service running gives false
	 * for id 5 and true for id 6.
	 */
	public boolean canEditTrackNow(int travelId) {
		Logger.v(Tag, "Check for running of current travel", false);
		if (travelManager == null || travelManager.getCurrentTravel() == null) {
			Logger.v(Tag, "TravelManager or current travel are nulls. Edit impossible.",
					false);
			return false;
		} else if (travelManager.getCurrentTravel().getId() == travelId) {
			if (ServiceManagerImpl.isServiceRunning(context,
					"com.app.LiveGPSTracker",
					"com.app.LiveGPSTracker.app.GPSService")) {
				Logger.v(Tag, "Travel is current and service running. Edit impossible.", false);
				return false;
			} else {
				Logger.v(Tag, "Travel is current and service not running. Edit possible.", false);
				return true;
			}
		} else {
			Logger.v(Tag, "Travel is not current. Edit possible.", false);
			return true;
		}
	}
	
	public MutableLiveData<HashMap<Integer, ArrayList<TravelManager.TravelPoint>>> getTracksListData() {
		return tracksListData;
	}
	
	public void startTask() {
		taskRunning.setValue(true);
	}
	
	public void stopTask() {
		taskRunning.setValue(false);
	}
	
	public boolean isTrackSendedOnServer() {
		return trackSendedOnServer;
	}

	/**
	 * Loads the given pads on a new thread and uses postValue because it runs off the main thread.
	 * With a null manager it does nothing and does not set taskRunning.
	 */
	public void loadPoint(int travelId, Set<Integer> padIds) {
		if (travelManager != null) {
			startTask();
			new Thread(() -> {
				HashMap<Integer, ArrayList<TravelManager.TravelPoint>> buffer = new HashMap<>();

				calcBoundingBox(travelId, padIds, buffer);
				tracksListData.postValue(buffer);
				// Only the map is copied, so later in-place edits to a pad's list also appear
				// through tracksOriginalData.
				tracksOriginalData.postValue((HashMap) buffer.clone());
			}).start();

		}
	}

	/**
	 * Fills buffer with each pad's points, records each pad's loaded time and distance in
	 * defaultParams, and tracks the extreme latitude and longitude; a null Double means no point
	 * has been seen yet. Pads for which getTrackById returns null are skipped.
	 */
	private void calcBoundingBox(int travelId,
									  Set<Integer> padIds,
									  HashMap<Integer, ArrayList<TravelManager.TravelPoint>> buffer) {

		Double north = null;
		Double south = null;
		Double east = null;
		Double west = null;

		if (buffer != null) {
			for (int padId : padIds) {
				ArrayList<TravelManager.TravelPoint> points =
						travelManager.getTrackById(travelId, padId);

				if (points != null) {
					buffer.put(padId, points);

					TrackParams trackParams = calcTrackTimeAndDistance(travelId, points);
					defaultParams.put(padId, trackParams);

					for (TravelManager.TravelPoint point : points) {
						north = north == null ?
								point.getLatitude() : Math.max(north, point.getLatitude());
						south = south == null ?
								point.getLatitude() : Math.min(south, point.getLatitude());
						east = east == null ?
								point.getLongitude() : Math.max(east, point.getLongitude());
						west = west == null ?
								point.getLongitude() : Math.min(west, point.getLongitude());

						// Track points (type 0) count as sent once they have a sendId; other point
						// types also need a siteid.
						if (point.getPointType() == 0 && point.getSendId() != 0) {
							trackSendedOnServer = true;
						} else if (point.getPointType() != 0 && point.getSendId() != 0 && point.getSiteid() != 0) {
							trackSendedOnServer = true;
						}
					}
				}
			}
		}

		// With no points at all the previous box is kept unchanged.
		if (north != null && south != null && east != null && west != null) {
			// Pads each side by 0.003 degrees, so a northmost latitude of 55.750 becomes a north
			// edge of 55.753.
			final double BORDER_DELTA = 0.003;
			boundingBox.set(north + BORDER_DELTA, east + BORDER_DELTA,
					south - BORDER_DELTA, west - BORDER_DELTA);
		}
	}
	
	public MutableLiveData<Boolean> getTaskRunning() {
		return taskRunning;
	}
	
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	public MutableLiveData<List<Overlay>> getPathsData() {
		return pathsData;
	}
	
	public MutableLiveData<Marker> getMarkerClickedData() {
		return markerClickedData;
	}
	
	public Marker getSelectedMarker() {
		return selectedMarker;
	}
	
	public void setSelectedMarker(Marker selectedMarker) {
		this.selectedMarker = selectedMarker;
	}
	
	/**
	 * Maps a marker back to its point: drawPath stores the point id as the title, and the match
	 * also needs exactly equal coordinates. Returns null for an empty or non-numeric title, a
	 * missing pad list or no match.
	 */
	public TravelManager.TravelPoint getPoint(Marker marker, int padId) {
		if (marker == null || marker.getTitle() == null) {
			return null;
		}
		int pointid = -1;
		String idstring = marker.getTitle();
		GeoPoint geoPoint = marker.getPosition();
		
		if (!idstring.isEmpty()) {
			try {
				pointid = Integer.parseInt(idstring);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Logger.e(Tag, "Error of parsing time for marker.", false);
			}
			
			if (pointid != -1 && geoPoint != null) {
				ArrayList<TravelManager.TravelPoint> points =
						tracksListData.getValue().get(padId);
				
				if (points != null) {
					for (TravelManager.TravelPoint point : points) {
						if (point.getLatitude() == geoPoint.getLatitude()
								&& point.getLongitude() == geoPoint.getLongitude()
								&& point.getId() == pointid) {
							return point;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects other points on the same pad with exactly the same coordinates as p, a timestamp
	 * differing by less than 2 and a non-zero point type. Example: p has id 10 at t=100; a type-1
	 * point with id 11 at the same place and t=101 matches, one at t=102 does not.
	 */
	public List<TravelManager.TravelPoint> getAssignedPoints(TravelManager.TravelPoint p, int padId) {
		
		List<TravelManager.TravelPoint> result = new ArrayList<>();
		
		if (p != null) {
			List<TravelManager.TravelPoint> points =
					tracksListData.getValue().get(padId);
	
			if (points != null) {
				for (TravelManager.TravelPoint point : points) {
					if (point.getLatitude() == p.getLatitude()
							&& point.getLongitude() == p.getLongitude()
							&& Math.abs(point.getUnixtime() - p.getUnixtime()) < 2
							&& point.getPointType() != 0
							&& point.getId() != p.getId()) {
						Logger.v(Tag, "Found assigned point.", false);
						result.add(point);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only when every point was removed. Points with both sendId and siteid are
	 * deleted on the server first, points with neither are removed locally only, and points with
	 * just one of them are refused. Example: one synced point accepted by the server, one unsent
	 * point and one with only a sendId give all=3, remove=2, notRemove=1, so the result is false.
	 */
	private boolean deleteAssignedPoints(int travelId,
										 List<TravelManager.TravelPoint> points) {
		int all = 0;
		int remove = 0;
		int notRemove = 0;
		
		if (points == null || travelManager == null) {
			return remove == points.size() && notRemove == 0;
		}
		
		
		TravelManager.Travel travel =
				travelManager.getTravelById(travelId);
		
		ArrayList<TravelManager.TravelPoint> pointsToRemove =
				new ArrayList<>();
		
		for (TravelManager.TravelPoint p : points) {
			Logger.i("Point editor",
				"Deleting point: siteid = " + p.getSiteid()
					+ " sendid = " + p.getSendId(), true);
			
			// Any point that got past the refusal branch is removed from the local database
			// together with the others in one batch at the end.
			if (p.getSendId() != 0 && p.getSiteid() != 0) {
				Logger.i("Point editor", "Point synchronized with server."
						+ " Trying to delete", true);
				int count = 0;
				String result;
				boolean needRepeat;
				
				// Calls the server up to three times, stopping early once the answer is non-empty.
				do {
					result = travelManager.updatePoint(travel, p,
					    "delpoint", null);
					needRepeat = (result == null || result.length() == 0);
					count++;
				} while (needRepeat && count < 3);
				
				Logger.i("Point editor", "Server answer: "+result, true);
				
				// Only an answer containing "1000" or "1007" counts as deleted; anything else
				// leaves the point in place and makes remove differ from all.
				if (result != null && (result.contains("1000") || result.contains("1007"))) {
					pointsToRemove.add(p);
					remove++;
					Logger.i("Point editor", "Point deleted from server "
						+ "succesfully", true);
				} else {
					Logger.i("Point editor", "Point not deleted from server",
					  true);
				}
			} else if (p.getSiteid() == 0 && p.getSendId() == 0) {
				pointsToRemove.add(p);
				remove++;
				Logger.i("Point editor", "Point doesn't added to server. "
					+ "Trying to delete from local database", true);
			} else {
				notRemove++;
				Logger.i("Point editor", "Point doesn't synchronized with server. "
					+ "Can't delete this point", true);
			}
			
			all++;
		}
		
		Logger.i("Point editor","Count of deleting points: "+all+" deleted from "
			+ "server: "+remove, true);
		
		// The local database is touched only when some point qualified, and then all qualifying
		// points go in one deletePoint call.
		if (pointsToRemove.size() != 0) {
			Logger.i("Point editor", "Start of points delete from local db. Count of points: "
					+ pointsToRemove.size(), true);
			travelManager.deletePoint(pointsToRemove, travelId);
		} else {
			Logger.i("Point editor", "Local deletion not completed. "
				+ "Count of points, removing from server is 0", true);
		}
		Logger.i("Point editor", "End of points delete", true);
		
		return remove == all && notRemove == 0;
	}
	
	public MutableLiveData<Integer> getSaveTrackResult() {
		return saveTrackResult;
	}
	
	/**
	 * Saves one pad's edited track on a worker thread. In order, it corrects the travel statistics
	 * in memory, deletes queued assigned points if asked to, writes the track to the server or
	 * only locally, and persists the statistics only when the write returned 1000.
	 */
	public void saveTrack(int travelId, int padId, boolean withDeleteAssigned) {
		startTask();
		new Thread(() -> {
			boolean assignedDelete = true;
			int serverAnswer = 0;
			
			// Despite its name, this is computed from the current edited list in tracksListData,
			// not from the loaded track.
			TrackParams oldTrackParams = calcTrackTimeAndDistance(travelId, padId);
			if (travelManager != null) {
				TravelManager.TravelStatInfo statInfo =
						travelManager.getTravelInfoById(travelId);
				
				if (statInfo != null) {
					Logger.v(Tag, "Track time for current travel is: "
							+ statInfo.getTimeWay(), false);
					Logger.v(Tag, "Track distance for current travel is: "
							+ statInfo.getDistanceWay(), false);
					
					if (defaultParams.get(padId) != null) {
						TrackParams defParams = defaultParams.get(padId);
						
						// New total = total − loaded pad value + edited pad value. Example: travel
						// time 3600, loaded pad 1200 and edited pad 900 give 3300; negative
						// results are clamped to 0.
						long timeWay = statInfo.getTimeWay()- defParams.getTime()
								+ oldTrackParams.getTime();
						
						long distance = statInfo.getDistanceWay() - defParams.getDistance()
								+ oldTrackParams.getDistance();
						
						if (timeWay >= 0) {
							statInfo.setTimeWay(timeWay);
						} else {
							statInfo.setTimeWay(0);
						}
						
						if (distance >= 0) {
							statInfo.setDistanceWay(distance);
						} else {
							statInfo.setDistanceWay(0);
						}
						
						Logger.v(Tag, "New track time for current travel is: "
								+ statInfo.getTimeWay(), false);
						Logger.v(Tag, "New track distance for current travel is: "
								+ statInfo.getDistanceWay(), false);
					}
				}
				
				// When assigned points must go to the server but there is no network, nothing is
				// written and the posted result stays 0.
				if (withDeleteAssigned && !CustomTools.haveNetworkConnection(context, Tag)) {
					assignedDelete = false;
					Logger.v(Tag, "No internet conection. Delete assigned points is failure",
							false);
				} else {
					Logger.v(Tag, "Start to delete assigned points", false);
					
					// The queue is cleared whatever deleteAssignedPoints returns, so failed server
					// deletions are not retried on the next save.
					if (assignedPoints.size() != 0 && withDeleteAssigned) {
						assignedDelete = deleteAssignedPoints(travelId, assignedPoints);
						assignedPoints.clear();
					}
					
					if (assignedDelete) {
						Logger.v(Tag, "All assigned points deleted successfully.", false);
						try {
							// withDeleteAssigned also chooses a server update over a local-only
							// update of the track.
							if (withDeleteAssigned) {
								serverAnswer = travelManager.updateTrackOnServer(
										travelManager.getTravelById(travelId),
										tracksListData.getValue().get(padId),
										padId, true);
								Logger.v(Tag, "Result of track update = "
										+ serverAnswer, false);
							} else {
								serverAnswer = travelManager.updateLocalTrack(
										travelManager.getTravelById(travelId),
										tracksListData.getValue().get(padId),
										padId);
								Logger.v(Tag, "Result of local track update = "
										+ serverAnswer, false);
							}
						} catch (Exception e) {
							// An exception here leaves serverAnswer at 0, so the statistics are
							// not written.
							e.printStackTrace();
						}
					} else {
						Logger.v(Tag, "Assigned points deleted failure.", false);
					}
				}
				
				// The in-memory statInfo changes are persisted only on this exact result code.
				if (statInfo != null && assignedDelete && serverAnswer == 1000) {
					travelManager.writeTravelInfo(statInfo);
				}
			}
			
			// Posted in every path, including the no-manager case, so observers always get an
			// answer.
			saveTrackResult.postValue(serverAnswer);
		}).start();
	}
	
	/**
	 * Uses the pad's current list; the tracksListData map must already be set by loadPoint.
	 */
	public TrackParams calcTrackTimeAndDistance(int travelId, int padId) {
		List<TravelManager.TravelPoint> track = tracksListData.getValue().get(padId);
		return calcTrackTimeAndDistance(travelId, track);
	}
	
	/**
	 * Sums timestamp gaps and distances between consecutive points. When the travel's joinParts is
	 * 1, every gap counts; otherwise the gap leading into a point with beginSection 1 is skipped.
	 * Example: times 0, 10, 20 with the third point starting a section and joinParts 0 give 10. It
	 * expects getTravelById to return a travel.
	 */
	public TrackParams calcTrackTimeAndDistance(int travelId,
												List<TravelManager.TravelPoint> points) {
		long timeWay = 0;
		long distance = 0;
		
		if (travelManager != null && points != null) {
			
			boolean allowAddition = travelManager.getTravelById(travelId)
					.getJoinParts() == 1;
			
			TravelManager.TravelPoint prevPoint = null;
			
			for (TravelManager.TravelPoint point : points) {
				if (prevPoint != null) {
					if (allowAddition) {
						timeWay += point.getUnixtime() - prevPoint.getUnixtime();
						distance += TravelManager.distanceBetween(prevPoint, point);
					} else {
						if (point.getBeginSection() != 1) {
							timeWay += point.getUnixtime() - prevPoint.getUnixtime();
							distance += TravelManager.distanceBetween(prevPoint, point);
						}
					}
				}
				prevPoint = point;
			}
		}
		
		Logger.v(Tag, "Track time for current day is: " + timeWay,
				false);
		Logger.v(Tag, "Track distance for current day is: " + distance,
				false);
		
		return new TrackParams(timeWay, distance);
	}
	
	/**
	 * Applies the same matching rule as the single-point overload to each point of selectPath
	 * against the whole pad list.
	 */
	public List<TravelManager.TravelPoint> getAssignedPoints(List<TravelManager.TravelPoint> selectPath,
															 int padId) {
		List<TravelManager.TravelPoint> result = new ArrayList<>();
		
		if (selectPath != null) {
			List<TravelManager.TravelPoint> points = tracksListData.getValue().get(padId);
			
			if (points != null) {
				for (TravelManager.TravelPoint point : points) {
					for (TravelManager.TravelPoint p : selectPath) {
						if (point.getLatitude() == p.getLatitude()
								&& point.getLongitude() == p.getLongitude()
								&& Math.abs(point.getUnixtime() - p.getUnixtime()) < 2
								&& point.getPointType() != 0
								&& point.getId() != p.getId()) {
							Logger.v(Tag, "Found assigned point.", false);
							result.add(point);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Picks the selected markers with the lowest and highest numeric titles, resolves them to
	 * points and returns every pad point whose id lies between them inclusive, in list order.
	 * Example: titles 42 and 17 give ids 17 to 42. Fewer than two selections give an empty list.
	 */
	public List<TravelManager.TravelPoint> getPathPoints(int padId) {
		List<TravelManager.TravelPoint> result = new ArrayList<>();
		if (selectedMarkers == null || selectedMarkers.size() < 2) {
			return result;
		}
		
		Marker minMarker = selectedMarkers.get(0);
		Marker maxMarker = selectedMarkers.get(0);
		
		for (Marker m : selectedMarkers) {
			// A marker whose title cannot be parsed is skipped for the comparison but stays
			// selected.
			if (minMarker.getTitle() != null && m.getTitle() != null) {
				try {
					if (Integer.parseInt(minMarker.getTitle())
						> Integer.parseInt(m.getTitle())) {
						minMarker = m;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (maxMarker.getTitle() != null && m.getTitle() != null) {
				try {
					if (Integer.parseInt(maxMarker.getTitle())
						< Integer.parseInt(m.getTitle())) {
						maxMarker = m;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		TravelManager.TravelPoint leftPoint = getPoint(minMarker, padId);
		TravelManager.TravelPoint rightPoint = getPoint(maxMarker, padId);
		
		List<TravelManager.TravelPoint> points = tracksListData.getValue().get(padId);
		
		if (points != null && leftPoint != null && rightPoint != null) {
			for (TravelManager.TravelPoint point : points) {
				if (point.getId() >= leftPoint.getId() && point.getId() <= rightPoint.getId()) {
					Logger.v(Tag, "Found assigned point.", false);
					result.add(point);
				}
			}
		}
		
		return result;
	}
	
	public TravelManager getTravelManager() {
		return travelManager;
	}
	
	/**
	 * Builds the track's polylines and point markers on a worker thread and posts them through
	 * pathsData; an empty point list still posts an empty overlay list. When the track has more
	 * than one point, points with non-zero type are left out of both lines and markers.
	 */
	public void drawPath(MapView mapView,
						 int travelId,
						 ArrayList<TravelManager.TravelPoint> points,
						 int trackColor,
						 String id) {
		
		new Thread(() -> {
			List<Overlay> overlays = new ArrayList<>();
			List<Marker> markers = new ArrayList<>();
			if (travelManager != null && points.size() != 0) {
				
				travelManager.getTravelById(travelId);

				List<GeoPoint> geoPoints = new ArrayList<>();

				TravelManager.TravelPoint startPoint = null;
				Polyline line = new Polyline();

				travelManager.getTodayById(travelId);
				
				Logger.v(Tag, "Draw path. Points count is " + points.size(), false);
				
				// The start marker goes on the last track point (not an assigned one)
				for (int i = points.size() - 1; i >= 0; i--) {
					if (points.size() > 1 && points.get(i).getPointType() != 0) {
						continue;
					}
					startPoint = points.get(i);
					break;
				}
				
				int counter = 0;
				
				for (TravelManager.TravelPoint p : points) {
					
					if (points.size() > 1 && p.getPointType() != 0) {
						continue;
					}
					
					TravelManager.TravelPoint point = p;
					GeoPoint geoPoint = new GeoPoint(point.getLatitude(),
							point.getLongitude());
					
					// A section start closes the current polyline and opens a new one, so separate
					// sections are not joined by a line; if the first point starts a section, the
					// first polyline added is empty.
					if (point.getBeginSection() == 1) {
						line.setPoints(geoPoints);
						line.setColor(trackColor);
						line.setWidth(preferences.getInt("track_width",
								Math.round(line.getWidth())));
						overlays.add(line);
						line = new Polyline();
						geoPoints = new ArrayList<>();
					}
					
					if (point.getPointType() == 0) {
						geoPoints.add(geoPoint);
					}
					
					if (counter < points.size()) {
						// A point sitting exactly on the start point's coordinates gets no arrow
						// marker, because the text start marker added after the loop stands there.
						if (startPoint == null
								|| !((startPoint.getLatitude() == geoPoint.getLatitude())
								&& (startPoint.getLongitude() == geoPoint.getLongitude()))) {
							Marker marker = new Marker(mapView);
							marker.setPosition(geoPoint);
							
							marker.setOnMarkerClickListener((m, mapView1) -> {
								markerClickedData.setValue(m);
								return true;
							});
							
							
							MapFragment.MarkerDrawable marDraw =
							   new MapFragment.MarkerDrawable(context,
								  context.getResources(), trackColor, 16);
							
							marker.setIcon(marDraw);
							// Turns the marker against the point's azimuth; an azimuth of 90 gives
							// a rotation of 270.
							marker.setRotation(360 - point.getAzimuth());
							marker.setAnchor(0.5f, 0.5f);
							// getPoint, getPathPoints and getPointIdFromMarker parse this title
							// back into the point id.
							marker.setTitle(String.valueOf(point.getId()));
							
							// The ids follow the form point_<id>_<counter>, where counter also
							// counts points that got no marker.
							marker.setId("point_" + id + "_" + counter);
							
							markers.add(marker);
							
							Logger.v(Tag, "Set point marker number " + (counter + 1)
									+ ". Lat = " + geoPoint.getLatitude()
									+ " Lon = " + geoPoint.getLongitude(), false);
							
						} else {
							Logger.v(Tag, "Skip point marker number " + (counter + 1)
									+ ". Lat = " + geoPoint.getLatitude()
									+ " Lon = " + geoPoint.getLongitude(), false);
						}
						
						
					}
					counter++;
				}
				line.setPoints(geoPoints);
				// Only the last polyline gets the id; earlier section polylines are added without
				// one.
				line.setId(id);
				line.setColor(trackColor);
				line.setWidth(preferences.getInt("track_width", Math.round(line.getWidth())));
				overlays.add(line);
				Marker marker = new Marker(mapView);
				
				TravelManager.TravelPoint finishPoint = null;
				
				if (startPoint == null && points.size() != 0) {
					finishPoint = points.get(points.size() - 1);
				}
				
				if (startPoint != null) {
					marker.setPosition(new GeoPoint(startPoint.getLatitude(),
							startPoint.getLongitude()));
					
					marker.setOnMarkerClickListener((m, mapView1) -> {
						markerClickedData.setValue(m);
						return true;
					});
					
					
					marker.setTitle(String.valueOf(startPoint.getId()));
					
					marker.setAnchor(0.5f, 0.5f);
					// The start marker shows the id text rather than an arrow.
					marker.setIcon(new MapFragment.TextDrawable(context.getResources(), id,
							trackColor, 34));
					@SuppressLint("SimpleDateFormat")
					SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
					
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					// redrawSelectedMarkers looks for the start_marker_ prefix to keep this
					// marker's text icon when recoloring.
					marker.setId("start_marker_" + id + "_" + trackColor);
					markers.add(marker);
					Logger.v(Tag, "Set start marker. Lat = " + startPoint.getLatitude()
							+ " Lon = " + startPoint.getLongitude(), false);
				} else {
					Logger.v(Tag, "Set start marker failed. Geo point is null", false);
				}
			}
			
			// Markers are appended after all polylines, and osmdroid draws overlays in list order,
			// so markers appear on top.
			overlays.addAll(markers);
			pathsData.postValue(overlays);
		}).start();
	}
	
	/**
	 * Reports whether another point on the pad shares startPoint's exact coordinates with a
	 * timestamp less than 15 away; the delete methods use this to decide whether to change the
	 * next point's section flag.
	 */
	private boolean isOtherPointPresent(TravelManager.TravelPoint startPoint, int padId) {
		for (TravelManager.TravelPoint p : tracksListData.getValue().get(padId)) {
			if (p.getId() != startPoint.getId()) {
				if (p.getLatitude() == startPoint.getLatitude()
						&& p.getLongitude() == startPoint.getLongitude()
						&& Math.abs(p.getUnixtime() - startPoint.getUnixtime()) < 15) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when the last point of the selected range currently has beginSection 0, so splitting
	 * there would start a new section; false with fewer than two selected points.
	 */
	public boolean needSplit(int padId) {
		ArrayList<TravelManager.TravelPoint> origTrack =
			tracksListData.getValue().get(padId);
		List<TravelManager.TravelPoint> selectedPath = getPathPoints(padId);
		
		if (selectedPath.size() < 2) {
			return false;
		}
		
		TravelManager.TravelPoint pointToSplit =
			selectedPath.get(selectedPath.size() - 1);
		
		if (pointToSplit != null) {
			for (TravelManager.TravelPoint point : origTrack) {
				if (point.getId() == pointToSplit.getId()) {
					if (point.getBeginSection() == 0) {
						return true;
					}
					break;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Toggles beginSection on the last point of the selected range on a worker thread, then posts
	 * the same map again and marks the track as changed.
	 */
	public void splitPath(int padId) {
		new Thread(() -> {
			ArrayList<TravelManager.TravelPoint> points =
					tracksListData.getValue().get(padId);
			
			List<TravelManager.TravelPoint> temp = getPathPoints(padId);
			
			TravelManager.TravelPoint beginPoint = temp.get(temp.size() - 1);
			
			if (beginPoint != null) {
				for (TravelManager.TravelPoint p : points) {
					if (p.getId() == beginPoint.getId()) {
						if (p.getBeginSection() == 0) {
							p.setBeginSection(1);
						} else {
							p.setBeginSection(0);
						}
					}
				}
			}
			
			HashMap<Integer, ArrayList<TravelManager.TravelPoint>> pointBuffer =
					tracksListData.getValue();
			
			pointBuffer.put(padId, points);
			
			tracksListData.postValue(pointBuffer);
			trackChanged.postValue(true);
		}).start();
	}
	
	/**
	 * Returns 0 when the pad has no list.
	 */
	public int getTrackSize(int padid) {
		if (tracksListData.getValue().get(padid) != null) {
			return tracksListData.getValue().get(padid).size();
		}
		return 0;
	}
	
	/**
	 * Removes the selected range from one pad; it does nothing unless exactly two markers are
	 * selected. Example: track ids 1 to 10 with 3 and 7 selected gives the range 3 to 7, trims it
	 * to 4 to 6 because neither end is a track end, sets point 7's section flag and removes 4, 5
	 * and 6.
	 */
	public void deletePoints(int padId,
							 List<TravelManager.TravelPoint> assigned,
							 boolean allowAddition,
							 boolean deleteAssigned) {
		if (selectedMarkers == null || selectedMarkers.size() != 2) {
			return;
		}
		startTask();
		new Thread(() -> {
			
			ArrayList<TravelManager.TravelPoint> points =
					tracksListData.getValue().get(padId);
			
			Logger.v(Tag, "Start delete points from track. Points count "
					+ (assigned != null ? assigned.size() : "null")
					+ " from "
					+ (points != null ? points.size() : "null"), true);
			
			List<TravelManager.TravelPoint> p = getPathPoints(padId);
			
			if (points != null) {
				// A range of only two neighbouring points deletes nothing; it only sets the right
				// point's flag, with 0 for allowAddition and 1 otherwise.
				if (p.size() > 2) {
					
					if (p.get(p.size() - 1) != null) {
						if (allowAddition) {
							p.get(p.size() - 1).setBeginSection(0);
						} else {
							p.get(p.size() - 1).setBeginSection(1);
						}
					}
	
					// The range's right end is kept unless it is the track's last element, and the
					// left end the same unless it is the first, so inner boundaries survive
					// deletion.
					if (!p.get(p.size() - 1).equals(points.get(points.size() - 1))) {
						p.remove(p.size() - 1);
					}
					
					if (!p.get(0).equals(points.get(0))) {
						p.remove(0);
					}
					
					int counter = 0;
					
					TravelManager.TravelPoint delP = p.get(p.size() - 1);
					
					for (TravelManager.TravelPoint point : points) {
						if (delP.getId() == point.getId()) {
							// When the last point to delete is the track's first element, the next
							// point inherits that point's section flag.
							if (counter == 0) {
								if (points.size() >= 2) {
									points.get(counter + 1).setBeginSection(
											delP.getBeginSection());
								}
							} else if (counter < points.size() - 1) {
								// The flag of the point after the deleted range changes only when
								// no other point shares the deleted point's place within 15 time
								// units; otherwise it is left alone.
								if (allowAddition && !isOtherPointPresent(point, padId)) {
									points.get(counter + 1).setBeginSection(0);
								} else if (!isOtherPointPresent(point, padId)){
									points.get(counter + 1).setBeginSection(1);
								}
							}
							break;
						}
						counter++;
					}
					
					for (TravelManager.TravelPoint del : p) {
						points.remove(del);
					}
				} else {
					TravelManager.TravelPoint delP = null;
					
					for (TravelManager.TravelPoint point : points) {
						if (point.getId() == p.get(p.size() - 1).getId()) {
							delP = point;
							break;
						}
					}
					if (delP != null) {
						if (allowAddition) {
							delP.setBeginSection(0);
						} else {
							delP.setBeginSection(1);
						}
					}
				}
				
				// Assigned points are queued for server deletion in saveTrack and removed locally
				// by id. The loop runs backwards so that removing index i does not shift the
				// entries still to be visited.
				if (deleteAssigned) {
					if (assigned != null) {
						assignedPoints.addAll(assigned);
					}
					
					for (int i = points.size() - 1; i >= 0; i--) {
						TravelManager.TravelPoint pt = points.get(i);
						if (assigned != null && assigned.size() != 0) {
							for (TravelManager.TravelPoint point : assigned) {
								if (pt.getId() == point.getId()) {
									points.remove(i);
								}
							}
						}
					}
				}
			}
			
			HashMap<Integer, ArrayList<TravelManager.TravelPoint>> pointBuffer =
					tracksListData.getValue();
			
			pointBuffer.put(padId, points);
			
			tracksListData.postValue(pointBuffer);
			trackChanged.postValue(true);
			// The bounding box is recomputed from the shortened list; setNewBoundingBox leaves it
			// unchanged if the list is now empty.
			setNewBoundingBox(points);
			Logger.v(Tag, "Points was deleted. Track size is "
				+ (points != null ? points.size() : "null"), true);
		}).start();
	}
	
	/**
	 * Computes the same padded box as calcBoundingBox for a single list; a null or empty list
	 * leaves the box unchanged.
	 */
	public void setNewBoundingBox(ArrayList<TravelManager.TravelPoint> points) {
		
		Double north = null;
		Double south = null;
		Double east = null;
		Double west = null;
		
		if (points != null && points.size() != 0) {
			
			for (TravelManager.TravelPoint point : points) {
				north = north == null ? point.getLatitude() : Math.max(north, point.getLatitude());
				south = south == null ? point.getLatitude() : Math.min(south, point.getLatitude());
				east = east == null ? point.getLongitude() : Math.max(east, point.getLongitude());
				west = west == null ? point.getLongitude() : Math.min(west, point.getLongitude());
			}
			
			if (north != null && south != null && east != null && west != null) {
				final double BORDER_DELTA = 0.003;
				boundingBox.set(north + BORDER_DELTA, east + BORDER_DELTA,
						south - BORDER_DELTA, west - BORDER_DELTA);
			}
		}
	}
	
	/**
	 * Deletes individually chosen points on a worker thread and adjusts the following point's
	 * section flag for each one. Unlike deletePoints, allowAddition always sets the next point to
	 * 0 without checking for another point at the same place.
	 */
	public void deletePoint(int padId,
							List<TravelManager.TravelPoint> pnts,
							List<TravelManager.TravelPoint> assigned,
							boolean allowAddition,
							boolean deleteAssigned) {
		
		if (pnts == null) {
			return;
		}
		startTask();
		new Thread(() -> {
			
			ArrayList<TravelManager.TravelPoint> points =
					tracksListData.getValue().get(padId);
			
			if (points != null) {
				Logger.v(Tag, "Start delete points from track. Points count "
						+ (pnts != null ? pnts.size() : "null")
						+ " from "
						+ (points != null ? points.size() : "null"), true);
				
				for (TravelManager.TravelPoint cur : pnts) {
					int counter = 0;
					for (TravelManager.TravelPoint point : points) {
						if (cur.getId() == point.getId()) {
							// Removing the track's first point passes its section flag on to the
							// new first point.
							if (counter == 0) {
								if (points.size() >= 2) {
									points.get(counter + 1).setBeginSection(
											cur.getBeginSection());
								}
							} else if (counter < points.size() - 1) {
								if (allowAddition) {
									points.get(counter + 1).setBeginSection(0);
								} else if (!isOtherPointPresent(point, padId)){
									points.get(counter + 1).setBeginSection(1);
								}
							}
							// The loop breaks right after removing, so the list is not iterated
							// further after it changes.
							points.remove(point);
							break;
						}
						counter++;
					}
				}
				
				
				// Same assigned-point handling as in deletePoints: the points are queued for
				// saveTrack and removed locally by id.
				if (deleteAssigned) {
					if (assigned != null) {
						assignedPoints.addAll(assigned);
					}
					
					for (int i = points.size() - 1; i >= 0; i--) {
						TravelManager.TravelPoint pt = points.get(i);
						if (assigned != null && assigned.size() != 0) {
							for (TravelManager.TravelPoint point : assigned) {
								if (pt.getId() == point.getId()) {
									points.remove(i);
								}
							}
						}
					}
				}
			}
			
			HashMap<Integer, ArrayList<TravelManager.TravelPoint>> pointBuffer =
					tracksListData.getValue();
			
			pointBuffer.put(padId, points);
			
			tracksListData.postValue(pointBuffer);
			trackChanged.postValue(true);
			Logger.v(Tag, "Points was deleted. Track size is "
				+ (points != null ? points.size() : "null"), true);
		}).start();
	}
	
	public boolean isTrackChanged() {
		return trackChanged.getValue();
	}
	
	public MutableLiveData<Boolean> getTrackChanged() {
		return trackChanged;
	}
	
	public ArrayList<Marker> getSelectedMarkers() {
		return selectedMarkers;
	}
	
	public MutableLiveData<List<Overlay>> getTempPathData() {
		return temPathData;
	}
	
	/**
	 * Previews the selected range as a polyline on a worker thread after removing earlier previews
	 * on the calling thread. Sections are split only when the travel's joinParts is 0, and the
	 * markers list stays empty, so only lines are posted.
	 */
	public void drawDeletedPath(MapView mapView, int travelId, int trackColor,
							int padId) {
		clearTempPaths(mapView);
		new Thread(() -> {
			List<Overlay> overlays = new ArrayList<>();
			List<Marker> markers = new ArrayList<>();

			List<TravelManager.TravelPoint> points = getPathPoints(padId);

			if (travelManager != null && points != null && points.size() != 0) {

				TravelManager.Travel travel =
						travelManager.getTravelById(travelId);

				List<GeoPoint> geoPoints = new ArrayList<>();

				Polyline line = new Polyline();

				travelManager.getTodayById(travelId);

				Logger.v(Tag, "Draw temp path. Points count is " + points.size(), false);

				for (TravelManager.TravelPoint p : points) {

					TravelManager.TravelPoint point = p;
					GeoPoint geoPoint = new GeoPoint(point.getLatitude(),
							point.getLongitude());

					boolean b2 = (travel != null) && (travel.getJoinParts() == 0);

					if (b2 && point.getBeginSection() == 1) {
						line.setPoints(geoPoints);
						line.setColor(trackColor);
						line.setWidth(preferences.getInt("track_width",
								Math.round(line.getWidth())));
						overlays.add(line);
						line = new Polyline();
						geoPoints = new ArrayList<>();
					}

					if (point.getPointType() == 0) {
						geoPoints.add(geoPoint);
					}
				}
				line.setPoints(geoPoints);
				line.setId("temp_for_delete");
				line.setColor(trackColor);
				line.setWidth(preferences.getInt("track_width", Math.round(line.getWidth())));
				overlays.add(line);
			}

			overlays.addAll(markers);
			temPathData.postValue(overlays);
		}).start();
	}
	
	/**
	 * Removes polylines and markers whose id contains "temp_for_delete"; a null map view is
	 * ignored.
	 */
	public void clearTempPaths(MapView mapView) {
		
		if (mapView == null) {
			return;
		}
		
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof Polyline) {
				Polyline p = (Polyline) o;
				
				if (p.getId() != null) {
					if (p.getId().contains("temp_for_delete")) {
						mapView.getOverlays().remove(o);
					}
				}
			}
			
			if (o instanceof Marker) {
				Marker marker = (Marker) o;
				
				if (marker.getId() != null) {
					if (marker.getId().contains("temp_for_delete")) {
						mapView.getOverlays().remove(o);
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 for a non-numeric title; a null title also yields 0, because parseInt throws
	 * NumberFormatException for null.
	 */
	public int getPointIdFromMarker(Marker marker) {
		int pointId = 0;
		
		try {
			pointId = Integer.parseInt(marker.getTitle());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return pointId;
	}
	
	/**
	 * Recolors every marker on the map. Markers whose point id lies between the two selected ids
	 * get the highlight color at size 22, while the others get color, or palette entry 0 when
	 * color is -1, at size 16. Start markers keep their text icon at size 34. Example: selected
	 * ids 30 and 12 are swapped into the range 12 to 30.
	 */
	public void redrawSelectedMarkers(MapView mapView, int color, String id) {
		
		if (mapView == null) {
			return;
		}
		
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof Marker) {
				Marker marker = (Marker) o;
				int curPoint = getPointIdFromMarker(marker);
				int min = 0;
				int max = 0;
				if (selectedMarkers.size() == 2) {
					min = getPointIdFromMarker(selectedMarkers.get(0));
				}
				if (selectedMarkers.size() == 2) {
					max = getPointIdFromMarker(selectedMarkers.get(1));
				}
				
				if (min > max) {
					int temp = min;
					min = max;
					max = temp;
				}
				
				// Zero stands for no selection or an unparsable title, so nothing is highlighted
				// unless both selected ids and the marker's id are non-zero.
				if (min != 0 && max != 0 && curPoint != 0) {
					if (curPoint >= min && curPoint <= max) {
						if (marker.getId() != null) {
							if (marker.getId().contains("start_marker_")) {
								marker.setIcon(new MapFragment.TextDrawable(context.getResources(),
										id, Color.parseColor("#004ba0"), 34));
							} else {
								marker.setIcon(new MapFragment.MarkerDrawable(context,
										context.getResources(), Color.parseColor("#004ba0"), 22));
							}
						} else {
							marker.setIcon(new MapFragment.MarkerDrawable(context,
									context.getResources(), Color.parseColor("#004ba0"), 22));
						}
					} else {
						if (!marker.getId().contains("start_marker_")) {
							marker.setIcon(new MapFragment.MarkerDrawable(context,
									context.getResources(),
								color != -1 ? color
									: getColors().get(0), 16));
						} else {
							marker.setIcon(new MapFragment.TextDrawable(context.getResources(),
								id,
								color != -1
									? color
									: getColors().get(0),
								34));
						}
					}
				} else {
					if (!marker.getId().contains("start_marker_")) {
						marker.setIcon(new MapFragment.MarkerDrawable(context,
							context.getResources(),
							color != -1 ? color
								: getColors().get(0), 16));
					} else {
						marker.setIcon(new MapFragment.TextDrawable(context.getResources(),
							id,
							color != -1
								? color
								: getColors().get(0),
							34));
					}
				}
			}
		}
	}
	
	/**
	 * Immutable pair of summed time and distance, in the units of TravelPoint timestamps and
	 * TravelManager.distanceBetween.
	 */
	public static class TrackParams {
		private final long time;
		private final long distance;
		
		public TrackParams(long time, long distance) {
			this.time = time;
			this.distance = distance;
		}
		
		public long getTime() {
			return time;
		}
		
		public long getDistance() {
			return distance;
		}
	}
}
