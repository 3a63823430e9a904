/*
 * Shows the travel items flagged as around, gathered from the content files named in a passed-in
 * TravelItem, as geo objects in a BeyondAR camera view with a radar. Startup runs from onCreate
 * through checkIfSensorsAvailable and preparations, optionally through a simulation dialog, into
 * init, which may stop to ask for camera or location permission and is then run again from
 * onRequestPermissionsResult. init measures every item's distance from the user's position, sorts
 * the items nearest first and fills a World whose radar and render range the seek bar rescales.
 * The filter dialog flips per-group flags in _selections, after which loadAllWithLocationRefresh
 * and initWorldRefresh rebuild the world. Hiding POIs, photos and simulation are gated by
 * extraFeatures, which is initialised to false.
 */
package com.wellatix.android.guide.ar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.beyondar.android.fragment.BeyondarFragmentSupport;
import com.beyondar.android.plugin.radar.RadarView;
import com.beyondar.android.plugin.radar.RadarWorldPlugin;
import com.beyondar.android.util.location.BeyondarLocationManager;
import com.beyondar.android.view.OnClickBeyondarObjectListener;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.BeyondarObjectList;
import com.beyondar.android.world.GeoObject;
import com.beyondar.android.world.World;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.menuadapter.DialogFilterAdapter;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Zeigt die POIs der im übergebenen TravelItem genannten Inhalte
 * in einer AR-Ansicht mit Radar an.
 */
public class ARViewWithRadarActivity extends FragmentActivity implements OnSeekBarChangeListener, OnClickBeyondarObjectListener {

  /**
   * Taken from the layout in init before the location check, so after init stops there this is set
   * while mWorld is still null; onResume and onRequestPermissionsResult test it for null.
   */
  private BeyondarFragmentSupport mBeyondarFragment;
  private RadarWorldPlugin mRadarPlugin;
  private RadarView mRadarView;
  private SeekBar mSeekBarMaxDistance;
  private TextView mTextviewMaxDistance;
  /**
   * Created only when init gets past every early return; a null value means the world was never
   * built.
   */
  private World mWorld;
  /**
   * Origin for all distance calculations: a last-known fix in real mode, or a synthetic location
   * at the simulated item when simulating.
   */
  private Location myLocation;
  private LocationManager mLocationManager;
  private OrientationEventListener mOrientationListener;
  private GpsStatus.Listener mGpsStatusListener;
  /**
   * The item passed in under the extra "tlc.travelitem"; each string from its getContents() names
   * one content file to load.
   */
  private TravelItem mAround;
  /**
   * Around-items of all loaded content files; sorted nearest first and replaced by the filtered
   * list when the filter dialog is confirmed.
   */
  private List<TravelItem> mAllItems;
  /**
   * JPEG bytes of the last shot, held only while the save dialog is open and cleared after either
   * answer.
   */
  private byte[] picture;
  private Context context;
  /**
   * Objects under the centre of the camera view when the photo button was pressed; the first one
   * names the saved file.
   */
  private List<BeyondarObject> poiOnScreen;
  private ImageView filter, showPois, photo;
  /**
   * Current state of the show/hide toggle, applied to every object in every list of the world.
   */
  private boolean visibility;
  /**
   * cleanTempFolder deletes only files whose names start with this prefix.
   */
  private static final String TMP_IMAGE_PREFIX = "viewImage_";
  /**
   * Read from the string resource max_show_Around, where the value "no_max" becomes 100.
   */
  private int maxPois;  // maximale Anzahl angezeigter POIs
  /**
   * One label per group of consecutive content files sharing the same first type of their intro
   * item; index i here belongs with _selections[i] and with row i of the filter dialog.
   */
  private Vector<String> sorts;
  /**
   * Same length as sorts; true means the group is shown. All entries start true and the filter
   * dialog toggles them in place.
   */
  private boolean[] _selections;
  /**
   * Set by the simulation dialog; when true the world is placed at the first item of lage.tlc and
   * no location updates are registered.
   */
  private boolean simulate = false;
  private TravelItem lageItem = null;
  private boolean extraFeatures = false;  // true == Extrafunktionen erlauben (POIs ausblenden, Bilder, Simulation)
  /**
   * Set in preparations when GPS is off or has no fix; init shows the matching toast only when
   * extra features are off, because preparations already shows one when they are on.
   */
  private boolean showNoGPS_Toast = false;

  /**
   * Passed with every location permission request and matched in onRequestPermissionsResult.
   */
  private int requestLocationPermissionCode = 456;

  /**
   * Request code for the camera permission; a granted result reruns init.
   */
  int REQUEST_CODE_CAMERA = 101;

  /**
   * No layout is set here; preparations sets it only when both sensors exist, and otherwise a
   * dialog finishes the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Check if sensors are available
    checkIfSensorsAvailable();
  } // end: onCreate()


  /**
   * falls die Sensoren nicht existieren, wird eine Fehlermeldung
   * ausgegeben und die Activity beendet.
   *
   * @return true falls die Activity weiterlaufen darf
   */
  private boolean checkIfSensorsAvailable() {
    PackageManager pm = getPackageManager();
    boolean mHasCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    boolean mHasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

    String message;
    // Both-missing is tested first so the message can name both sensors; if only the compass is
    // missing, the second branch picks ar_no_compas.
    if ((!mHasCompass) && (!mHasAccelerometer)) {
      // No compass nor accelerometer
      message = getString(R.string.ar_no_compas_acelerometer);
    } else if (!mHasCompass) {
      // No compass
      message = getString(R.string.ar_no_compas);
    } else if (!mHasAccelerometer) {
      // No accelerometer
      message = getString(R.string.ar_no_acelerometer);
    } else {
      // We have everything
      preparations();
      // onCreate ignores this return value, so the true/false result only reports whether
      // preparations was reached.
      return true;
    }

    // Preparing dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    // Not cancelable, so the back key cannot dismiss the dialog; the only way out is OK, which
    // finishes the activity.
    builder.setCancelable(false);

    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        ARViewWithRadarActivity.this.finish();
      }
    });

    // Showing dialog
    AlertDialog alert = builder.create();
    alert.show();

    return false;
  }


  /**
   * simulate = true: Anzeige der voreingestellten Lage.tlc
   * simulate = false: GPS-tracking
   */
  private void preparations() {
    // Kept so the anonymous picture callback in takePicture can build its dialog, because inside
    // that class this is not the activity.
    context = this;

    // maximale Anzahl von angezeigten POIs
    String str = getString(R.string.max_show_Around);
    // Any other value is parsed as a number, so "20" gives 20; a non-numeric value would throw
    // NumberFormatException here.
    if (str.equals("no_max"))
      maxPois = 100;
    else
      maxPois = Integer.parseInt(str);

    // Clears temporary images left by earlier runs before the layout is shown.
    cleanTempFolder();

    // Android requires window features to be requested before content is set, so this call must
    // stay ahead of setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.simple_camera_with_radar);

    if (!extraFeatures) {
      findViewById(R.id.show_pois).setVisibility(View.GONE);
      findViewById(R.id.btn_photo).setVisibility(View.GONE);
    }

    mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean LocationPermissionGranted = true;
    // The request only asks for fine location and answers asynchronously; until it is granted the
    // GPS fix read below is skipped and myLocation stays null.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      LocationPermissionGranted = false;
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestLocationPermissionCode);
    }
    if (LocationPermissionGranted) {
      myLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    // Keine GPS-Position verfügbar
    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || myLocation == null) {
      showNoGPS_Toast = true;

      if (extraFeatures)
        Toast.makeText(this, getString(R.string.ar_gps_no), Toast.LENGTH_LONG).show();
    }

    // Kamera-Berechtigung prüfen
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
      Toast.makeText(this, getString(R.string.ar_no_camera), Toast.LENGTH_LONG).show();
    }

    // With extra features on, init waits until one of the dialog buttons is chosen.
    if (extraFeatures)
      chooseIfSimulate();
    else {
      simulate = false;
      init();
    }

  }


  /**
   * fragt, ob lageItem mit realer oder simulierter Position verwendet werden soll
   */
  private void chooseIfSimulate() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.ar_demo));
    // Only the two buttons call init, so closing the dialog another way leaves the world unbuilt.
    builder.setCancelable(true);
    builder.setPositiveButton(getString(R.string.ar_simulate_location), new Dialog.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        simulate = true;
        init();
      }
    });
    builder.setNegativeButton(getString(R.string.ar_use_last_location), new Dialog.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        simulate = false;
        init();
      }
    });
    builder.create().show();
  }

  /**
   * richtet Buttons, Radar und AR-Welt ein;
   * fordert vorher ggf. die Kamera-Berechtigung an
   */
  private void init() {
    // ohne Kamera-Berechtigung zuerst anfordern
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
      // init ends here; onRequestPermissionsResult calls it again once the camera is granted,
      // which redoes the whole setup.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
    } else {
      visibility = true;

      // Button POIs ein-/ausblenden
      showPois = (ImageView) findViewById(R.id.show_pois);
      showPois.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The lists are read at click time, so objects added by a later filter refresh are
          // included.
          List<BeyondarObjectList> lists = mBeyondarFragment.getWorld().getBeyondarObjectLists();

          if (!visibility) {
            showPois.setImageResource(R.drawable.gallery_dot_active);
            visibility = true;
          } else {
            showPois.setImageResource(R.drawable.gallery_dot);
            visibility = false;
          }

          // Sichtbarkeit aller POIs setzen
          for (BeyondarObjectList list : lists) {
            // Every object in every list gets the same flag, so the toggle is all-or-nothing.
            for (int j = 0; j < list.size(); j++) {
              BeyondarObject poi = list.get(j);
              poi.setVisible(visibility);
            }
          }
        }
      });

      // Button Filter
      filter = (ImageView) findViewById(R.id.btn_filter);
      filter.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showFilterDialog();
        }
      });

      // Button Kamera
      photo = (ImageView) findViewById(R.id.btn_photo);
      photo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Queries the objects drawn at the exact centre of the camera view, using half its
          // measured width and height.
          poiOnScreen = mBeyondarFragment.getBeyondarObjectsOnScreenCoordinates(mBeyondarFragment.getCameraView().getMeasuredWidth() / 2, mBeyondarFragment.getCameraView().getMeasuredHeight() / 2);

          // If the camera rejects auto focus mode, the picture is taken at once, but autoFocus
          // below is still requested afterwards.
          try {
            Parameters parameters = mBeyondarFragment.getCameraView()
                    .getCamera().getParameters();
            parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            mBeyondarFragment.getCameraView().getCamera()
                    .setParameters(parameters);
          } catch (Exception e) {
            takePicture();  // Autofokus nicht einstellbar: direkt auslösen
          }

          mBeyondarFragment.getCameraView().getCamera()
                  .autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                      // A failed focus takes no picture at all; the user must press the button
                      // again.
                      if (success) takePicture();
                    }
                  });
        }
      });

      // Radarview
      mBeyondarFragment = (BeyondarFragmentSupport) getSupportFragmentManager().findFragmentById(R.id.beyondarFragment);
      mTextviewMaxDistance = (TextView) findViewById(R.id.textMaxDistance);
      mSeekBarMaxDistance = (SeekBar) findViewById(R.id.seekBarMaxDistance);
      mRadarView = (RadarView) findViewById(R.id.radarView);

      // Bereiche, über die die POIs geladen werden
      Bundle bundle = getIntent().getExtras();
      // The extras bundle must contain "tlc.travelitem", since no null check precedes this read.
      mAround = (TravelItem) bundle.get("tlc.travelitem");
      // Besides returning the items, this fills sorts and resets _selections, which the filter
      // dialog depends on.
      mAllItems = loadAllWithLocation(getResources());

      // Lage(Near)-POI festlegen
      if (!simulate) {
        // echte Position
        boolean LocationPermissionGranted = true;
        // Same check as in preparations; returning here leaves mWorld null, which is how
        // onRequestPermissionsResult knows to rerun init.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          LocationPermissionGranted = false;
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestLocationPermissionCode);
          // init runs again from onRequestPermissionsResult once location is granted.
          return;
        }
        if (LocationPermissionGranted) {
          // A GPS fix from preparations is kept; GPS, network and then passive last fixes are tried
          // only when it is missing.
          if (myLocation == null) {
            // Providers are tried in GPS, network, passive order, each only when the previous one
            // gave no fix.
            myLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          }
          if (myLocation == null) {
            myLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          }
          if (myLocation == null) {
            myLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
          }

          // Keine Position verfügbar. Da auch keine Simulation vorgesehen ist, besser Ende.
          if (myLocation == null) {
            // Without any position the activity keeps the camera layout but hides its buttons and
            // never builds a world.
            Toast.makeText(this, getString(R.string.ar_no_last_position), Toast.LENGTH_LONG).show();
            filter.setVisibility(View.GONE);
            showPois.setVisibility(View.GONE);
            photo.setVisibility(View.GONE);
            return;
          }

        }
      } else {
        // Simulation
        try {
          // Simulation uses the first travel item of the asset lage.tlc as the user's position.
          lageItem = TravelContentRepository.readContent(this, "lage" + ".tlc").getTravelItems().get(0);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The provider name is only a label; the location carries the latitude and longitude of
        // the simulated item.
        Location l = new Location("manual");
        l.setLatitude(lageItem.getLatitude());
        l.setLongitude(lageItem.getLongitude());
        myLocation = l;
      }

      // Distances are measured from myLocation before sorting, since the comparator reads
      // getDistanceInMetre.
      LocationHelper.calculateDistance(mAllItems, myLocation);
      // Ascending by distance in metres, so an item at 120 m comes before one at 850 m.
      Collections.sort(mAllItems, new Comparator<TravelItem>() {
        @Override
        public int compare(TravelItem lhs, TravelItem rhs) {
          Integer tla = lhs.getDistanceInMetre();
          Integer tlb = rhs.getDistanceInMetre();
          return tla.compareTo(tlb);
        }
      });

      // The list is already sorted, and maxPois is passed as the count of markers to build.
      List<GeoObject> list1 = new DataSourceTIGeoObjects(getResources(), mAllItems, this).getMarkers(maxPois);
      mWorld = new World(this);
      int size = list1.size() - 1;

      // Objects are added from the last index to the first, so the list's farthest entry goes into
      // the world first.
      for (int i = size; i >= 0; i--)
        mWorld.addBeyondarObject(list1.get(i));

      mRadarPlugin = new RadarWorldPlugin(this);
      mRadarPlugin.setRadarView(mRadarView);
      // 1000 m matches the 1 km that the seek bar's starting progress of 25 maps to.
      mRadarPlugin.setMaxDistance(1000);
      mWorld.addPlugin(mRadarPlugin);
      mBeyondarFragment.setOnClickBeyondarObjectListener(this);
      try {
        // setWorld can throw IllegalStateException on devices without AR support; the user is told
        // and the activity finishes.
        mBeyondarFragment.setWorld(mWorld);
      } catch (IllegalStateException e) {
        Toast.makeText(this, "Augmented Reality ist auf ihrem Gerät leider nicht verfügbar. " + e.getMessage(), Toast.LENGTH_LONG).show();
        finish();
      }

      // FPS-Anzeige
      mBeyondarFragment.showFPS(false);
      // The listener is registered before setProgress, so moving from 0 to 25 runs
      // onProgressChanged and sets the 1 km range and a distance factor of 50.
      mSeekBarMaxDistance.setOnSeekBarChangeListener(this);
      mSeekBarMaxDistance.setMax(100);
      mSeekBarMaxDistance.setProgress(25);
      mBeyondarFragment.setPushAwayDistance(7);
      mBeyondarFragment.setDistanceFactor(50);
      // This overrides the correction factor of 50 just set through onProgressChanged, so 75 holds
      // until the seek bar moves.
      mRadarView.setCorrectionFactor(75);

      // In real mode the world follows location updates; in simulation it is pinned to the
      // simulated item.
      if (!simulate) {
        BeyondarLocationManager.setLocationManager(mLocationManager);
        mWorld.setLocation(myLocation);
        BeyondarLocationManager.addWorldLocationUpdate(mWorld);
      } else
        mWorld.setGeoPosition(lageItem.getLatitude(), lageItem.getLongitude());

      // On every GPS status change the last fix is read again with the same provider fallback and
      // the world is re-registered for updates.
      mGpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int i) {
          if (!simulate) {

            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
              return;
            }
            myLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (myLocation == null) {
              myLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (myLocation == null) {
              myLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            BeyondarLocationManager.setLocationManager(mLocationManager);
            mWorld.setLocation(myLocation);
            BeyondarLocationManager.addWorldLocationUpdate(mWorld);
          } else
            mWorld.setGeoPosition(lageItem.getLatitude(), lageItem.getLongitude());

        }
      };
      // Removed again in onDestroy, which checks the listener for null because init may end before
      // this line.
      mLocationManager.addGpsStatusListener(mGpsStatusListener);

      // Without a camera object there is nothing to photograph, so the photo button is hidden.
      if (mBeyondarFragment.getCameraView().getCamera() == null)
        photo.setVisibility(View.GONE);

      if (!extraFeatures && showNoGPS_Toast)
        Toast.makeText(this, getString(R.string.ar_gps_off), Toast.LENGTH_LONG).show();
    }
  }


  /**
   * wird bei Klick auf photo getriggert
   */
  private void takePicture() {
    // Shutter and raw callbacks are null; only the JPEG callback is supplied.
    mBeyondarFragment.getCameraView().getCamera()
            .takePicture((Camera.ShutterCallback) null,
                    (Camera.PictureCallback) null,
                    new Camera.PictureCallback() {
                      @Override
                      public void onPictureTaken(byte[] data, Camera camera) {
                        // Stored in the field so savePicture can read it if the user says yes.
                        picture = data;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(getString(R.string.save_picture));
                        builder.setCancelable(true);
                        builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            savePicture();

                            // Android's camera stops its preview after takePicture, so the preview
                            // is restarted after either answer to show the live view again.
                            mBeyondarFragment.getCameraView().getCamera().stopPreview();
                            mBeyondarFragment.getCameraView().getCamera().startPreview();
                            picture = null;
                            dialog.cancel();


                          }
                        });
                        builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            mBeyondarFragment.getCameraView().getCamera().stopPreview();
                            mBeyondarFragment.getCameraView().getCamera().startPreview();
                            picture = null;
                            dialog.cancel();
                          }
                        });
                        builder.create().show();
                      }
                    });
  }


  /**
   * speichert das aufgenommene Bild
   */
  private void savePicture() {
    // Does nothing when no picture is held; a failed write is only logged at debug level under the
    // tag CAMERA.
    if (picture != null) {
      FileOutputStream fos;
      try {
        String path = getPictureDestination();
        fos = new FileOutputStream(path);
        fos.write(picture);
        fos.close();
      } catch (FileNotFoundException e) {
        Log.d("CAMERA", e.getMessage());
      } catch (IOException e) {
        Log.d("CAMERA", e.getMessage());
      }
    }
  }


  /**
   * liefert den Pfad, unter dem das Bild gespeichert werden soll
   */
  private String getPictureDestination() {
    // folder
    File mediaStorageDir, result = null;
    // A folder named image on external storage is used if it already exists; otherwise the public
    // Pictures folder is used and created when missing.
    mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + "image");
    if (!mediaStorageDir.exists()) {
      mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      if (!mediaStorageDir.exists())
        mediaStorageDir.mkdirs();
    }

    // file
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String fname;

    // The first object under the screen centre gives the file name through its headline; it is
    // cast to TravelItemGeoObject.
    if (poiOnScreen.size() >= 1) {
      TravelItem l = ((TravelItemGeoObject) poiOnScreen.get(0)).getTravelItem();
      fname = l.getHeadline() + "_" + timeStamp;
    } else
      fname = "wellatix" + "_" + timeStamp;  // default-Name für files

    try {
      // createTempFile inserts random digits between prefix and suffix, so two shots in the same
      // second still get different names.
      result = File.createTempFile(fname, ".jpg", mediaStorageDir);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return result.getAbsolutePath();
  }


  /**
   * Zum Initialisieren der Welt
   */
  private void initWorldRefresh() {
    // Repeats init's world setup on the existing world: clear, recompute distances, sort, re-add
    // the markers and position the world.
    mWorld.clearWorld();
    LocationHelper.calculateDistance(mAllItems, myLocation);

    Collections.sort(mAllItems, new Comparator<TravelItem>() {
      @Override
      public int compare(TravelItem lhs, TravelItem rhs) {
        Integer tla = lhs.getDistanceInMetre();
        Integer tlb = rhs.getDistanceInMetre();
        return tla.compareTo(tlb);
      }
    });
    List<GeoObject> list1 = new DataSourceTIGeoObjects(getResources(), mAllItems, this).getMarkers(maxPois);
    int size = list1.size() - 1;
    for (int i = size; i >= 0; i--)
      mWorld.addBeyondarObject(list1.get(i));

    if (!simulate) {
      BeyondarLocationManager.setLocationManager(mLocationManager);
      mWorld.setLocation(myLocation);
      BeyondarLocationManager.addWorldLocationUpdate(mWorld);
    } else {
      // This local shadows the field, so the field keeps its value from init while lage.tlc is
      // read again here.
      TravelItem lageItem = null;

      try {
        lageItem = TravelContentRepository.readContent(this, "lage" + ".tlc").getTravelItems().get(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      mWorld.setGeoPosition(lageItem.getLatitude(), lageItem.getLongitude());
    }
  }


  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    // Only the max-distance seek bar is handled; its 0 to 100 progress is mapped piecewise to
    // kilometres.
    if (seekBar == mSeekBarMaxDistance) {
      // Empfindlichkeitsanpassung
      float value = progress;
      // Ranges are 0 to 25 giving 0 to 1 km, 25 to 50 giving 1 to 10 km, 50 to 75 giving 10 to 20
      // km and 75 to 100 giving 20 to 100 km; progress 60 gives 10 + 10/25*10 = 14 km.
      if (progress <= 25)
        value = value / 25;
      else if (progress <= 50)
        value = 1f + (value - 25) / 25 * 9;
      else if (progress <= 75)
        value = 10f + (value - 50) / 25 * 10;
      else
        value = 20f + (value - 75) / 25 * 80;

      // Multiplying by 100 and casting to int cuts the value to two decimals instead of rounding
      // it.
      int i = (int) (value * 100);
      value = (float) i / 100;

      mTextviewMaxDistance.setText(" " + value + "km");
      // Kilometres become metres for the radar and the render limit, so 14 km becomes 14000.
      float max = value * 1000;
      mRadarPlugin.setMaxDistance(max);
      // The distance factor is twice the raw progress, so progress 25 gives 50 for both the
      // fragment and the radar view.
      int distanceFactor = progress * 2;
      mBeyondarFragment.setDistanceFactor(distanceFactor);
      mRadarView.setCorrectionFactor(distanceFactor);
      mBeyondarFragment.setMaxDistanceToRender(max);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }


  /**
   * Start bei Klick eines Icons
   */
  @Override
  public void onClickBeyondarObject(ArrayList<BeyondarObject> list) {
    // Only the first clicked object is used; objects of other types are ignored.
    BeyondarObject theObject = list.get(0);

    if (list.get(0) instanceof TravelItemGeoObject) {
      TravelItemGeoObject mTravelItemGeoObject = (TravelItemGeoObject) theObject;
      markerTouched(mTravelItemGeoObject);
    }
  }


  /**
   * lädt alle Inhalte der übergebenen .tlc
   */
  private List<TravelItem> loadAllWithLocation(Resources resources) {
    // Each content entry is cut at its first '%'; the part before it, lowercased with ".tlc"
    // added, names the asset, so "Museum%x" loads "museum.tlc" and "Museum" is stored as the pin
    // origin.
    sorts = new Vector();
    List<TravelItem> allTravelItems = new ArrayList();

    try {
      String[] urls = mAround.getContents();
      String str = null;
      TravelContent content = null;

      // lade alle Inhalte der übergebenen .tlc
      for (int i = 0; i < urls.length; i++) {
        str = urls[i];
        // An entry without '%' gives -1 here, the substring call throws, and the outer catch ends
        // the loop, keeping the items gathered so far.
        final int divider = str.indexOf("%");

        String assetFile = str.substring(0, divider).toLowerCase() + ".tlc";
        str = str.substring(0, divider);

        try {
          // A file that cannot be read is skipped and adds no group.
          content = TravelContentRepository.readContent(getApplicationContext(), assetFile);
        } catch (Exception e) {
          continue;
        }

        TravelItem ti = content.getIntroItem();
        if (content != null && content.getTravelItems() != null) {
          // Only items flagged as around are kept; the group label is checked against the last
          // label added, so consecutive files sharing a first type share one label.
          for (TravelItem z : content.getTravelItems())
            if (z.isAround()) {
              // Sortierung merken
              if (sorts.size() == 0 || !ti.getTypes()[0].equals(sorts.lastElement()))
                sorts.add(ti.getTypes()[0]);

              z.setFromForPinn(str);
              allTravelItems.add(z);
            }
        }
      }
    } catch (Exception ex) {
    }

    // Every group starts selected, so the first build shows all items.
    _selections = new boolean[sorts.size()];

    for (int i = 0; i < sorts.size(); i++)
      _selections[i] = true;

    return allTravelItems;
  }


  /**
   * wie loadAllWithLocation(), aber berücksichtigt die Filterauswahl,
   * muss deshalb für initWorldRefresh neu ausgeführt werden
   */
  private List<TravelItem> loadAllWithLocationRefresh(Resources resources) {
    // The filter icon shows filter_on when at least one group is deselected and filter_off when
    // all are selected.
    boolean found = false;

    for (int i = 0; i < _selections.length; i++)
      if (!_selections[i]) {
        found = true;
        break;
      }

    if (found)
      filter.setImageResource(R.drawable.filter_on);
    else
      filter.setImageResource(R.drawable.filter_off);

    List<TravelItem> allTravelItems = new ArrayList();

    try {
      String[] urls = mAround.getContents();
      String str = null;
      TravelContent content = null;
      int sort = 0;  // aktuelle Sortiergruppe
      String lastType = null;

      // lade alle Inhalte der übergebenen .tlc
      for (int i = 0; i < urls.length; i++) {
        str = urls[i];

        // Übergabeadresse bis zum ersten '%' verwenden
        final int divider = str.indexOf("%");
        // Same split at the first '%' as in loadAllWithLocation, so the same assets and pin
        // origins result.
        str = str.substring(0, divider);

        String assetFile = str.toLowerCase() + ".tlc";
        try {
          content = TravelContentRepository.readContent(getApplicationContext(), assetFile);

        } catch (Exception e) {
          continue;
        }

        boolean newSort = true;

        if (content != null && content.getTravelItems() != null)
          for (TravelItem z : content.getTravelItems()) {
            if (!z.isAround())
              continue;

            // Only the first around-item of a file decides its group, counting up each time the
            // first type differs from the previous file's, in the same way sorts was filled.
            if (newSort) {
              String type = content.getIntroItem().getTypes()[0];
              if (sort == 0 || !type.equals(lastType))
                sort++;
              lastType = type;
              newSort = false;
            }

            // sort counts, from 1, the runs of consecutive contributing files sharing a first type, in the same
            // order loadAllWithLocation filled sorts; _selections is indexed with sort-1 on that
            // assumption. Skipping an unreadable file keeps both counts aligned only if the file
            // also failed there.
            if (_selections[sort - 1]) {
              // Every item of one file falls in the same group, so breaking on a deselected group
              // skips the rest of that file.
              z.setFromForPinn(str);
              allTravelItems.add(z);
            } else
              // aktueller Sort wird nicht angezeigt - gleich weiter
              break;
          }
      }
    } catch (Exception ex) {
    }

    return allTravelItems;
  }


  /**
   * @return absoluter Pfad der temporären Bilder
   */
  private String getTmpPath() {
    // Temporary images live under an app-specific external folder, in a tmp subfolder.
    File f = getExternalFilesDir(null);
    f = f.getAbsoluteFile();
    String str = f + "/tmp/";
    return str;
  }


  /**
   * löscht alle temporären Bilder
   */
  private void cleanTempFolder() {
    File folder = new File(getTmpPath());


    // Nothing happens when the folder does not exist; files without the prefix are left, and the
    // result of each delete is ignored.
    if (folder.isDirectory()) {
      String[] children = folder.list();
      for (int i = 0; i < children.length; i++) {
        if (children[i].startsWith(TMP_IMAGE_PREFIX)) {
          new File(folder, children[i]).delete();
        }

      }

    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-enables the location updates that onPause disabled.
    BeyondarLocationManager.enable();

    if (mBeyondarFragment != null) {
      mBeyondarFragment.onResume();

      // Check if the fragment holds a camera
      if (mBeyondarFragment.getCameraView() != null) {
        // check if the fragment has a camera
        if (mBeyondarFragment.getCameraView().getCamera() != null) {
          Camera camera = mBeyondarFragment.getCameraView().getCamera();
          // Rotates the camera preview by 90 degrees each time the activity resumes.
          camera.setDisplayOrientation(90);
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mOrientationListener != null)
      mOrientationListener.disable();

    // The GPS status listener exists only if init ran to the end, hence the null check.
    if (mGpsStatusListener != null)
      mLocationManager.removeGpsStatusListener(mGpsStatusListener);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops BeyondAR location updates while the activity is not visible.
    BeyondarLocationManager.disable();
  }


  /**
   * öffnet die passende Ansicht zum angeklickten Marker
   */
  private void markerTouched(TravelItemGeoObject marker) {
    TravelItem item = marker.getTravelItem();
    if (item != null) {

      Intent intent = null;

      try {
        // DisplayController builds the intent for the activity that fits the item; the title and
        // the item itself are added as extras.
        intent = DisplayController.handle(this, item);  // Erzeugung des Intents für die passende Activity
      } catch (Exception e) {
        e.printStackTrace();
      }

      intent.putExtra("tlc.title", item.getCat());  // übergibt den Titel der Activity, damit dieser in der Actionbar angezeigt werden kann
      intent.putExtra("tlc.travelitem", item);
      try {
        startActivity(intent);  // starte Activity mit Intent.
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * öffnet einen Filterdialog.
   * POIs nach Sortiment können ausgeblendet werden
   */
  public void showFilterDialog() {

    // A plain dialog that reuses the filter layout with its radius section hidden.
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.dialog_filter);
    dialog.setTitle(R.string.filter);
    Button button = (Button) dialog.findViewById(R.id.dialog_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // Confirming rebuilds the item list from the files using the flags, then rebuilds the
        // world from that list.
        mAllItems = loadAllWithLocationRefresh(getResources());
        initWorldRefresh();
      }
    });
    dialog.findViewById(R.id.dialog_radius_headline).setVisibility(View.GONE);
    dialog.findViewById(R.id.dialog_radius_options).setVisibility(View.GONE);

    ListView lv = (ListView) dialog.findViewById(R.id.dialog_listview);
    // The adapter receives sorts and _selections themselves, so row i shows group i and its
    // current flag.
    DialogFilterAdapter adapter = new DialogFilterAdapter(this, R.layout.dialog_filter_entry, sorts, _selections);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the flag in place; nothing is rebuilt until the dialog button is pressed.
        _selections[position] = !_selections[position];
      }
    });

    dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // A granted camera request runs init; a granted location request runs init again if it stopped
    // for lack of location.
    if(requestCode == REQUEST_CODE_CAMERA) {
      // The current permission state is checked instead of grantResults; a denial only shows a
      // toast and leaves the world unbuilt.
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
        Toast.makeText(this, R.string.ar_no_camera, Toast.LENGTH_LONG).show();
      } else {
        init();
      }
    } else if (requestCode == requestLocationPermissionCode && mBeyondarFragment != null && mWorld == null
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Reached for a granted location request only when the fragment is set but mWorld is null,
      // which is the state init leaves after returning at its location check.
      init();
    }
  }
}
