/*
 * Runs the jobs-nearby flow under Robolectric. openMap grants location, enables GPS, starts the
 * app, simulates a fix at LAT/LNG and opens the map overlay. openList then gives the overlay's
 * waiting map callbacks a GoogleMap built on MapHost's proxies, taps the marker and builds the
 * list activity from the intent that tap started. Tests read results through titles, listView and
 * pick, and through the inherited server's data. giveMap must come before tapMarker, because the
 * tap listener is only captured while the map is given.
 */
package com.solnevan.android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.advancedsearch.JobsNearbyActivity;
import com.solnevan.android.activity.advancedsearch.JobsNearbyMapFragment;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.model.job.Job;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs nearby: the map overlay on the main page, the nearby list (119) with its filters and paging, a row's detail. */
public class JobsNearbyTest extends AppTestCase {
    /** Central: 14 seed jobs lie within NearbyKm, the nearest Java Programmer, Summer IT Intern, Spa Therapist. */
    private static final double LAT = 22.2819, LNG = 114.158;

    /**
     * Set by openMap; mapFragment and mapRequests read it, so both need openMap to have run first.
     */
    private MainActivity main;

    @After
    public void forgetTheLocation() {
        // EasyLocationManager keeps the last fix in a singleton that outlives the test
        if (EasyLocationManager.getInstance(null) != null) {
            // Clearing the fix makes the next test's openMap wait for its own simulated location
            // rather than pass at once on this one.
            EasyLocationManager.getInstance(null).setLastLocation(null);
        }
    }

    /** Location on and allowed, the app started, the device at LAT/LNG; "Jobs nearby" on the main page shows the map. */
    private JobsNearbyMapFragment openMap() {
        // The permission and the enabled GPS provider are set before startApp, so both already
        // hold when the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = startApp(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // The shadow delivers the fix to registered listeners; waitUntil then polls the singleton
        // until it holds a location, so the click below happens with a known position.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitUntil("the fix", () -> EasyLocationManager.getInstance(main).getLocation() != null);
        main.findViewById(R.id.jobs_nearby_layout).performClick();
        // Waiting for the fragment's view as well as the fragment means mapRequests can already
        // search its child fragments.
        waitUntil("the map", () -> mapFragment() != null && mapFragment().getView() != null);
        return mapFragment();
    }

    private JobsNearbyMapFragment mapFragment() {
        // Scans only top-level fragments and returns the first match; null once the overlay is
        // removed, which the first test waits for.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof JobsNearbyMapFragment) {
                return (JobsNearbyMapFragment) fragment;
            }
        }
        return null;
    }

    /** The map overlay as far as the marker: the host gives the map, the marker is tapped; the list comes up. */
    private JobsNearbyActivity openList() throws Exception {
        openMap();
        MapHost host = new MapHost();
        host.giveMap(mapRequests());
        host.tapMarker();
        // nextStarted gives the intent main started; Robolectric only records it, so the test
        // builds and sets up the activity from it.
        JobsNearbyActivity list = Robolectric.buildActivity(JobsNearbyActivity.class, nextStarted(main, JobsNearbyActivity.class)).setup().get();
        waitUntil("the nearby jobs", () -> listView(list).getAdapter() != null);
        return list;
    }

    /** Those waiting for the map of the SupportMapFragment (Robolectric's host has no Play services, so it never draws one). */
    @SuppressWarnings("unchecked")
    private List<OnMapReadyCallback> mapRequests() throws Exception {
        // For each declared field of SupportMapFragment, it checks the field type's own declared
        // fields and returns the first List-typed one, read from the object the fragment holds in
        // that field. The live list is returned, not a copy.
        for (Fragment fragment : mapFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof SupportMapFragment) {
                // The map must sit directly inside the overlay's mapFragment_layout container.
                assertTrue(mapFragment().getView().findViewById(R.id.mapFragment_layout) == fragment.getView().getParent());
                for (Field helper : SupportMapFragment.class.getDeclaredFields()) {
                    helper.setAccessible(true);
                    for (Field list : helper.getType().getDeclaredFields()) {
                        if (list.getType() == List.class) {
                            list.setAccessible(true);
                            return (List<OnMapReadyCallback>) list.get(helper.get(fragment));
                        }
                    }
                }
            }
        }
        // Reached when no SupportMapFragment child exists, or when no field type declares a List
        // field.
        throw new AssertionError("no map fragment");
    }

    private static ListView listView(JobsNearbyActivity list) {
        return list.findViewById(R.id.listView);
    }

    private static List<String> titles(JobsNearbyActivity list) throws Exception {
        List<String> titles = new ArrayList<>();
        ListView listView = listView(list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each adapter item is a JSONObject; getString throws if "Title" is missing, which is
            // one reason the method throws Exception.
            titles.add(((JSONObject) listView.getAdapter().getItem(i)).getString("Title"));
        }
        return titles;
    }

    /** Picks a row of the filter's open list by its text (a category opens its functions, a function or an industry filters). */
    private static void pick(JobsNearbyActivity list, String text) {
        ExpandableListView choices = find(list.findViewById(R.id.expandableTwoButtons), ExpandableListView.class);
        // Idling the main looper lets the expandable list lay out its rows before getChildCount
        // and getChildAt read them.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (textsOf(choices.getChildAt(i)).contains(text)) {
                // getChildAt counts visible rows only, so the adapter position is the first
                // visible position plus i. For example, if position 3 is first on screen, child 2
                // is position 5.
                choices.performItemClick(choices.getChildAt(i), choices.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // The message lists the texts of the whole list, to show what was offered.
        throw new AssertionError(text + " not in " + textsOf(choices));
    }


    @Test
    public void theMapShowsTheCountAtTheDeviceAndItsMarkerOpensTheList() throws Exception {
        JobsNearbyMapFragment map = openMap();
        assertEquals("14 jobs around you", ((TextView) map.getView().findViewById(R.id.jobsAroundYou_textView)).getText().toString());
        List<OnMapReadyCallback> requests = mapRequests();
        // The overlay fragment itself registered for the map, so giveMap calls its onMapReady.
        assertTrue(requests.contains(map));

        MapHost host = new MapHost();
        host.giveMap(requests);
        assertEquals(new LatLng(LAT, LNG), host.marker.getPosition());
        // The icon wraps a non-null object, so a descriptor was built through the
        // BitmapDescriptorFactory proxy installed by giveMap.
        assertNotNull(ObjectWrapper.unwrap(host.marker.getIcon().zzb()));
        // The camera proxy recorded the device position as the target.
        assertEquals(new LatLng(LAT, LNG), host.camera);

        host.tapMarker();
        nextStarted(main, JobsNearbyActivity.class);
        // The marker tap removes the overlay from main's fragments.
        waitUntil("the map closed", () -> mapFragment() == null);
    }

    @Test
    public void theListShowsTheNearestJobsFirstAndTheFiltersNarrowIt() throws Exception {
        // The token is stored first so that the list screen's device registration can be checked
        // against the server below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEVICE_TOKEN", "token-7").commit();
        JobsNearbyActivity list = openList();
        List<String> titles = titles(list);
        // The first page holds 10 of the 14 jobs in range.
        assertEquals(10, titles.size());
        assertEquals(Arrays.asList("Java Programmer", "Summer IT Intern", "Spa Therapist"), titles.subList(0, 3));
        // The first row's rendered view carries the title as well as the adapter data.
        assertTrue(textsOf(listView(list).getChildAt(0)).contains("Java Programmer"));
        assertEquals(Build.MODEL, server.data().getJSONObject("devices").getJSONObject("token-7").getString("model"));

        // layout1 opens the function picker; picking a category expands it, and picking a function
        // then filters the list.
        list.findViewById(R.id.layout1).performClick();
        pick(list, "Information Technology");
        pick(list, "Programmer");
        waitUntil("the programmers", () -> titles(list).size() == 2);
        assertEquals(Arrays.asList("Java Programmer", "Mobile App Developer"), titles(list));
        // The picked function replaces the first filter button's label.
        assertEquals("Programmer", ((TextView) list.findViewById(R.id.text1)).getText().toString());

        // no hotel programmers nearby
        list.findViewById(R.id.layout2).performClick();
        pick(list, "Hotel");
        waitUntil("no jobs", () -> list.findViewById(R.id.empty_jobs_view).getVisibility() == View.VISIBLE);
        // An empty result hides the list as INVISIBLE, not GONE, while the empty view shows.
        assertEquals(View.INVISIBLE, listView(list).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        JobsNearbyActivity list = openList();
        ListView listView = listView(list);
        assertEquals(10, listView.getAdapter().getCount());
        // Selecting the last row of page one triggers the next page: the count goes from 10 to 14,
        // so page two adds the 4 remaining jobs.
        listView.setSelection(9);
        waitUntil("page 2", () -> listView.getAdapter().getCount() == 14);
        // Index 13 is the fourteenth and last job.
        assertEquals("Summer Retail Assistant", titles(list).get(13));
    }

    @Test
    public void aRowOpensItsDetailAndPreviousNextFollowTheList() throws Exception {
        JobsNearbyActivity list = openList();
        ListView listView = listView(list);
        // Clicking position 0 starts JobDetailActivity for the first row.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, nextStarted(list, JobDetailActivity.class)).setup().get();
        // The intent carries the row's Job, whose ID 1001 belongs to Java Programmer.
        assertEquals("1001", ((Job) detail.getIntent().getSerializableExtra("job")).getID());
        TextView title = detail.findViewById(R.id.jobDetail_title);
        waitUntil("the job", () -> title.getText().toString().equals("Java Programmer"));

        // the first job has no previous one: it stays
        detail.findViewById(R.id.jobDetail_previous).performClick();
        detail.findViewById(R.id.jobDetail_next).performClick();
        waitUntil("the next nearby job", () -> title.getText().toString().equals("Summer IT Intern"));
        // After Next, the list's current number moves from 0 to 1, so the detail screen and the
        // list share one position.
        assertEquals(1, list.getCurrentNumber());
    }

    /**
     * Plays the part of the Play services map, which Robolectric's host lacks: a GoogleMap that keeps
     * the marker it is given, the camera's target and the marker-tap listener.
     */
    private static class MapHost {
        /**
         * The last MarkerOptions passed to the map delegate.
         */
        MarkerOptions marker;
        /**
         * The first argument of the camera factory call, cast to LatLng.
         */
        LatLng camera;
        /**
         * The listener the map delegate was given; tapMarker calls it.
         */
        zzar markerTaps;
        /**
         * The proxy returned when the marker is added; the same object is handed back on a tap.
         */
        zzt markerHandle;

        void giveMap(List<OnMapReadyCallback> requests) {
            // Installs a proxy so that each descriptor request returns its first argument wrapped,
            // which the test can unwrap again.
            BitmapDescriptorFactory.zza(fake(zze.class, args -> ObjectWrapper.wrap(args[0])));
            CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class, args -> {
                camera = (LatLng) args[0];
                return ObjectWrapper.wrap(args[0]);
            }));
            markerHandle = fake(zzt.class, args -> null);
            // The delegate tells calls apart only by the type of a single argument: a
            // MarkerOptions is stored and answered with markerHandle, a zzar is stored as the tap
            // listener, and every other call gets null, which fake turns into its type's default.
            GoogleMap map = new GoogleMap(fake(IGoogleMapDelegate.class, args -> {
                if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
                    marker = (MarkerOptions) args[0];
                    return markerHandle;
                }
                if (args != null && args.length == 1 && args[0] instanceof zzar) {
                    markerTaps = (zzar) args[0];
                }
                return null;
            }));
            // A copy is iterated, so a callback that changes the live list cannot disturb the
            // loop.
            for (OnMapReadyCallback request : new ArrayList<>(requests)) {
                request.onMapReady(map);
            }
        }

        void tapMarker() throws Exception {
            // Passes back the handle returned when the marker was added, so the app sees its own
            // marker tapped.
            markerTaps.zza(markerHandle);
        }

        interface Answer {
            /**
             * args is null for a method with no parameters, which is why giveMap checks for null
             * first.
             */
            Object answer(Object[] args);
        }

        /** An implementation of a map-service interface: the answer, or the return type's zero. */
        @SuppressWarnings("unchecked")
        static <T> T fake(Class<T> type, Answer answer) {
            // Object's methods are answered by identity: equals compares references, hashCode is
            // the identity hash, and toString gives the interface's simple name.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                }
                Class<?> returns = method.getReturnType();
                Object result = answer.answer(args);
                // Class.isInstance is false for primitive types, so an answer to a boolean, int or
                // float method is never used; the zero below is returned instead.
                if (result != null && returns.isInstance(result)) {
                    return result;
                }
                if (returns == boolean.class) {
                    return false;
                }
                if (returns == int.class) {
                    return 0;
                }
                if (returns == float.class) {
                    return 0f;
                }
                if (returns == String.class) {
                    return "";
                }
                // Object return types and void get null here when the answer does not fit.
                return null;
            });
        }
    }
}
