/*
 * Calls the geocoding, location-settings and key-event pieces directly with real Android objects
 * and reads their replies. Pigeon handlers answer [value] on success, or [class name, message,
 * details] on failure. Geocoders, listeners and bounds are created through handlers, and tests
 * fetch them back by id from the registrar's instance manager. When bounds are involved, a forward
 * lookup is routed through a proxy installed in the Geocoder. That proxy records each request in
 * lookups and answers from serviceResults or serviceError.
 */
package com.brateno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.ILocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.util.Log;

import api.GeocoderState;
import app.channel.CallHandler;
import app.geocoder.AddressProperty;
import app.geocoder.GeocoderTask;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import geocoder.GeocoderCallback;
import geocoding.NewInstanceReply;
import geocoding.ReleaseReply;
import geocoding.LocationBounds;
import geocoding.PlatformError;
import geocoding.ProxyApiRegistrar;
import kotlin.Result;
import kotlin.Unit;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import geolocator.LocationServiceListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The plugin pieces that outside code calls (the geocoding plugin's pigeon handlers, Play services'
 * location-settings listeners, the engine's key-event reply), called as that code would, with real objects.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginPiecesTest {
    /**
     * Prefix of every pigeon channel name; each handler's channel appends the API and method name.
     */
    private static final String PIGEON = "dev.flutter.pigeon.geocoding_android.";

    private ProxyApiRegistrar registrar;
    private GeocoderState api;
    /** Forward lookups the fake location service got, and what it answers. */
    private final List<String> lookups = new ArrayList<>();
    /**
     * The fake service answers onResults with these unless serviceError is set.
     */
    private List<Address> serviceResults = Collections.emptyList();
    /**
     * When not null, the fake service reports this text through onError instead of results.
     */
    private String serviceError;

    @Before
    public void setUp() {
        // The registrar's messenger and instance manager are shared by every handler built from
        // api in this test.
        registrar = new ProxyApiRegistrar(new BinaryMessenger(), RuntimeEnvironment.getApplication());
        api = new GeocoderState(registrar);
    }

    @Test
    public void geocodingAnswersTheDartSide() {
        // The registrar's own messenger, with handlers registered under pigeon channel names,
        // receives the calls as the Dart side would send them.
        BinaryMessenger dart = registrar.messenger;
        dart.setMessageHandler(PIGEON + "Geocoder.pigeon_defaultConstructor", new GeocoderTask(api, 0));
        dart.setMessageHandler(PIGEON + "Geocoder.getFromLocation", new GeocoderTask(api, 2));
        dart.setMessageHandler(PIGEON + "Address.getLocality", new AddressProperty(api, 8));

        // The default constructor stores a Geocoder under the id 7 from Dart and answers a null
        // success.
        assertEquals(Collections.singletonList(null), send(dart, "Geocoder.pigeon_defaultConstructor", 7L, Locale.CHINA));
        Geocoder geocoder = (Geocoder) registrar.instanceManager.getInstance(7);
        assertEquals(Locale.CHINA, ReflectionHelpers.getField(geocoder, "mLocale"));
        Address shanghai = address("Shanghai");
        shadowOf(geocoder).setFromLocation(Arrays.asList(shanghai, address("Suzhou")));
        // Two results are set but maxResults is 1, so only Shanghai comes back.
        assertEquals(Collections.singletonList(Collections.singletonList(shanghai)),
                send(dart, "Geocoder.getFromLocation", geocoder, 31.23, 121.47, 1L));
        // The Address object itself is the receiver, and its locality is the answer.
        assertEquals(Collections.singletonList("Shanghai"), send(dart, "Address.getLocality", shanghai));
    }

    @Test
    public void listenerLookupsReachTheDartSideUnderTheListenersId() {
        Geocoder geocoder = newGeocoder(Locale.CHINA);
        Address shanghai = address("Shanghai");
        Address suzhou = address("Suzhou");
        shadowOf(geocoder).setFromLocation(Arrays.asList(shanghai, suzhou));
        // The Dart side makes its GeocodeListener proxy (type 9) and bounds (another type), kept under their ids.
        assertEquals(Collections.singletonList(null), ask(new CallHandler(9, api), 3L));
        GeocoderCallback listener = (GeocoderCallback) registrar.instanceManager.getInstance(3);
        assertSame(api, listener.api);
        assertEquals(Collections.singletonList(null), ask(new CallHandler(12, api), 4L, 30.9, 121.1, 31.5, 121.9));
        LocationBounds bounds = (LocationBounds) registrar.instanceManager.getInstance(4);
        String onGeocode = PIGEON + "GeocodeListener.onGeocode";

        // The listener form answers null at once and sends the results to Dart's onGeocode as
        // [listener id, addresses].
        assertEquals(Collections.singletonList(null), ask(new GeocoderTask(api, 1), geocoder, 31.23, 121.47, 1L, listener));
        // remove takes the message out of undelivered, so the next check sees only the next
        // lookup's message.
        assertEquals(Collections.singletonList(Arrays.asList(3L, Collections.singletonList(shanghai))), registrar.messenger.undelivered.remove(onGeocode));

        assertEquals(Collections.singletonList(null), ask(new GeocoderTask(api, 3), geocoder, "Shanghai", 2L, listener, null));
        assertEquals(Collections.singletonList(Arrays.asList(3L, Arrays.asList(shanghai, suzhou))), registrar.messenger.undelivered.remove(onGeocode));

        fakeGeocodeService(geocoder);
        serviceResults = Collections.singletonList(shanghai);
        assertEquals(Collections.singletonList(null), ask(new GeocoderTask(api, 3), geocoder, "Shanghai", 5L, listener, bounds));
        // The recorded request carries the name, maxResults 5 and the four bounds corners in the
        // order they were given.
        assertEquals(Collections.singletonList("Shanghai 5 30.9 121.1 31.5 121.9"), lookups);
        assertEquals(Collections.singletonList(Arrays.asList(3L, serviceResults)), registrar.messenger.undelivered.remove(onGeocode));

        shadowOf(geocoder).setErrorMessage("no backend");
        assertEquals(Collections.singletonList(null), ask(new GeocoderTask(api, 1), geocoder, 31.23, 121.47, 1L, listener));
        // A geocoder error goes to onError as [listener id, message] instead of onGeocode.
        assertEquals(Collections.singletonList(Arrays.asList(3L, "no backend")), registrar.messenger.undelivered.get(PIGEON + "GeocodeListener.onError"));

        // An id the instance manager already holds comes back as a wrapped error, for listeners and bounds alike.
        assertEquals("java.lang.IllegalArgumentException", ((List<?>) ask(new CallHandler(9, api), 4L)).get(0));
        assertEquals("java.lang.IllegalArgumentException", ((List<?>) ask(new CallHandler(12, api), 3L, 1.0, 2.0, 3.0, 4.0)).get(0));
        assertSame(bounds, registrar.instanceManager.getInstance(4));
        assertSame(listener, registrar.instanceManager.getInstance(3));
    }

    @Test
    public void blockingLookupsPresenceAndWrappedFailures() {
        // A null locale gives a Geocoder with the default locale.
        Geocoder geocoder = newGeocoder(null);
        assertEquals(Locale.getDefault(), ReflectionHelpers.getField(geocoder, "mLocale"));
        // Id 1 is taken, so the constructor answers an IllegalArgumentException envelope and keeps
        // the first instance.
        List<?> taken = (List<?>) ask(new GeocoderTask(api, 0), 1L, Locale.CHINA);
        assertEquals("java.lang.IllegalArgumentException", taken.get(0));
        assertSame(geocoder, registrar.instanceManager.getInstance(1));

        // Latitude 91 is out of range, and the failure comes back as an IllegalArgumentException
        // envelope.
        assertEquals("java.lang.IllegalArgumentException", ((List<?>) ask(new GeocoderTask(api, 2), geocoder, 91.0, 121.47, 1L)).get(0));

        fakeGeocodeService(geocoder);
        serviceResults = Collections.singletonList(address("Shanghai"));
        // The blocking name lookup answers with the results directly. With null bounds the request
        // records zeros for all four corners.
        assertEquals(Collections.singletonList(serviceResults), ask(new GeocoderTask(api, 4), geocoder, "Shanghai", 3L, null));
        LocationBounds bounds = new LocationBounds(30.9, 121.1, 31.5, 121.9);
        assertEquals(Collections.singletonList(serviceResults), ask(new GeocoderTask(api, 4), geocoder, "Shanghai", 4L, bounds));
        assertEquals(Arrays.asList("Shanghai 3 0.0 0.0 0.0 0.0", "Shanghai 4 30.9 121.1 31.5 121.9"), lookups);
        serviceError = "quota";
        List<?> failed = (List<?>) ask(new GeocoderTask(api, 4), geocoder, "Shanghai", 4L, bounds);
        // A service error becomes an IOException whose message is the error text.
        assertEquals(Arrays.asList("java.io.IOException", "quota"), failed.subList(0, 2));

        assertEquals(Collections.singletonList(true), ask(new GeocoderTask(api, 5)));
        // isPresent follows ShadowGeocoder's static setting.
        ShadowGeocoder.setIsPresent(false);
        assertEquals(Collections.singletonList(false), ask(new GeocoderTask(api, 5)));
    }

    @Test
    public void everyAddressPropertyAndItsWrappedErrors() {
        Address full = address("Locality");
        full.setAddressLine(0, "line 0");
        full.setAddressLine(1, "line 1");
        full.setAdminArea("admin");
        full.setCountryCode("CN");
        full.setCountryName("China");
        full.setFeatureName("feature");
        full.setLatitude(31.23);
        full.setLongitude(121.47);
        full.setPhone("phone");
        full.setPostalCode("200000");
        full.setPremises("premises");
        full.setSubAdminArea("subAdmin");
        full.setSubLocality("subLocality");
        full.setSubThoroughfare("subThoroughfare");
        full.setThoroughfare("thoroughfare");
        full.setUrl("https://example.com/");
        Object[] expected = {"line 1", true, "admin", "CN", "China", "feature", 31.23, Locale.CHINA, "Locality", 121.47,
            1L, "phone", "200000", "premises", "subAdmin", "subLocality", "subThoroughfare", "thoroughfare",
            "https://example.com/", true};
        for (int kind = 0; kind < expected.length; kind++) {
            assertEquals("kind " + kind, Collections.singletonList(expected[kind]), ask(new AddressProperty(api, kind), full, 1L));
        }

        Address empty = new Address(null);
        assertEquals(Collections.singletonList(null), ask(new AddressProperty(api, 0), empty, 5L));
        assertEquals(Collections.singletonList(false), ask(new AddressProperty(api, 1), empty));
        // With no address lines the index answer is -1.
        assertEquals(Collections.singletonList(-1L), ask(new AddressProperty(api, 10), empty));
        assertEquals(Collections.singletonList(false), ask(new AddressProperty(api, 19), empty));
        // A failing Address call comes back as the error list [class, text, cause and stack trace].
        List<?> negative = (List<?>) ask(new AddressProperty(api, 0), full, -1L);
        // The error envelope's third entry is the cause and stack trace as text, starting with the
        // exception class.
        assertEquals(Arrays.asList("java.lang.IllegalArgumentException", "index = -1 < 0"), negative.subList(0, 2));
        assertTrue(((String) negative.get(2)).startsWith("java.lang.IllegalArgumentException"));
        // Reading latitude or longitude that was never set fails with IllegalStateException.
        assertEquals("java.lang.IllegalStateException", ((List<?>) ask(new AddressProperty(api, 6), empty)).get(0));
        assertEquals("java.lang.IllegalStateException", ((List<?>) ask(new AddressProperty(api, 9), empty)).get(0));
        assertEquals("java.lang.NullPointerException", ((List<?>) ask(new AddressProperty(api, 7), empty)).get(0));
    }

    @Test
    public void dartRepliesToNewInstanceAndReleaseReachTheCallbackOrTheLog() throws Exception {
        // Each proxy type with the pigeon API name it is paired with. The name appears in the
        // channel-error message.
        int[] types = {7, 8, 10, 11, 13};
        String[] names = {"Address", "Build", "Geocoder", "GeographicBounds", "Locale"};
        for (int i = 0; i < types.length; i++) {
            List<Throwable> failures = new ArrayList<>();
            // The callback receives the boxed kotlin Result, and only failures are counted.
            CallHandler reply = new CallHandler(types[i], new NewInstanceReply(outcome -> {
                failures.add(failureOf(outcome));
                return Unit.INSTANCE;
            }));
            reply.reply(Collections.singletonList(null));
            reply.reply(Arrays.asList("bad-id", "no such instance", "details"));
            // Each handler gets three replies in turn: success, an error list, and null for no
            // answer. Only the two failures reach the callback, as the size of two shows.
            reply.reply(null);
            PlatformError refused = (PlatformError) failures.get(0);
            assertEquals(Arrays.asList("bad-id", "no such instance", "details"), Arrays.asList(refused.code, refused.getMessage(), refused.details));
            PlatformError unreachable = (PlatformError) failures.get(1);
            // A null reply means the channel was unreachable. It becomes channel-error with a
            // message naming the pigeon_newInstance channel and empty details.
            assertEquals(Arrays.asList("channel-error", "Unable to establish connection on channel: '" + PIGEON + names[i] + ".pigeon_newInstance'.", ""),
                    Arrays.asList(unreachable.code, unreachable.getMessage(), unreachable.details));
            assertEquals(names[i], 2, failures.size());
        }

        // The release reply for instance 5 has no callback, so failures can only be seen in the
        // log.
        CallHandler release = new CallHandler(6, new ReleaseReply(5L));
        release.reply(Collections.singletonList(null));
        assertEquals(0, ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size());
        release.reply(Arrays.asList("bad-id", "no such instance", null));
        release.reply(null);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar");
        assertEquals(2, logged.size());
        for (ShadowLog.LogItem item : logged) {
            // Both the error reply and the null reply log the same message at ERROR level under
            // the registrar's tag.
            assertEquals(Arrays.asList(Log.ERROR, "Failed to remove Dart strong reference with identifier: 5"), Arrays.asList(item.type, item.msg));
        }
    }

    @Test
    public void locationServiceCheckAnswersWhetherGpsIsUsable() {
        assertEquals(Collections.singletonList(Arrays.asList("success", true)), locationServiceAnswers(Tasks.forResult(settings(true, false))));
    }

    @Test
    public void locationServiceCheckBranchesAndLastKnownPositionFailure() {
        // Network usable without GPS still answers true.
        assertEquals(Collections.singletonList(Arrays.asList("success", true)), locationServiceAnswers(Tasks.forResult(settings(false, true))));
        assertEquals(Collections.singletonList(Arrays.asList("success", false)), locationServiceAnswers(Tasks.forResult(settings(false, false))));
        // A response without settings states answers false rather than an error.
        assertEquals(Collections.singletonList(Arrays.asList("success", false)),
                locationServiceAnswers(Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)))));
        List<Object> disabled = Arrays.asList("error", "LOCATION_SERVICES_DISABLED",
                "Location services are turned off.", null);
        // A failed task and a task with a null response both map to the LOCATION_SERVICES_DISABLED
        // error.
        assertEquals(Collections.singletonList(disabled), locationServiceAnswers(Tasks.forException(new IllegalStateException("resolution required"))));
        assertEquals(Collections.singletonList(disabled), locationServiceAnswers(Tasks.forResult(null)));

        List<Integer> errors = new ArrayList<>();
        // A failure of the last-known-position request reaches the geolocator callback as error
        // code 2.
        new CallHandler(15, (geolocator.GeolocatorCallback) errors::add).onFailure(new SecurityException("no permission"));
        assertEquals(Collections.singletonList(2), errors);
    }

    @Test
    public void keyEventReplyTellsTheResponderItWasHandled() throws Exception {
        assertEquals(Collections.singletonList(true), keyEventAnswers(new JSONObject("{\"handled\":true}")));
    }

    @Test
    public void keyEventReplyWithoutAReadableFlagCountsAsUnhandled() throws Exception {
        assertEquals(Collections.singletonList(false), keyEventAnswers(new JSONObject("{\"handled\":false}")));
        assertEquals(Collections.singletonList(false), keyEventAnswers(null));
        // A reply with no handled field, or with a field that is not a boolean, counts as false
        // just like a null reply.
        assertEquals(Collections.singletonList(false), keyEventAnswers(new JSONObject("{}")));
        assertEquals(Collections.singletonList(false), keyEventAnswers(new JSONObject("{\"handled\":\"maybe\"}")));
    }

    // The engine's KeyEventChannel reply reaches the responder through a second handler object.
    private static List<Boolean> keyEventAnswers(Object reply) {
        List<Boolean> answers = new ArrayList<>();
        // The outer handler receives the engine's reply and passes it to the inner one, which
        // calls the responder callback with a boolean.
        new CallHandler(14, new CallHandler(14, (io.flutter.embedding.android.KeyboardManager.Responder.OnKeyEventHandledCallback) answers::add)).reply(reply);
        return answers;
    }

    // Play services finishes the location-settings task and calls the geolocator's complete listener.
    private static List<List<Object>> locationServiceAnswers(Task<LocationSettingsResponse> task) {
        List<List<Object>> answers = new ArrayList<>();
        // Records each answer of the MethodChannel.Result as a list whose first element names the
        // outcome, so one assertion checks both kind and content.
        new CallHandler(15, new LocationServiceListener(new MethodChannel.Result() {
            public void success(Object value) {
                answers.add(Arrays.asList("success", value));
            }

            public void error(String code, String message, Object details) {
                answers.add(Arrays.asList("error", code, message, details));
            }

            public void notImplemented() {
                answers.add(Collections.singletonList("notImplemented"));
            }
        })).onComplete(task);
        return answers;
    }

    private static LocationSettingsResponse settings(boolean gps, boolean network) {
        // LocationSettingsStates takes usable then present flags for GPS, network and BLE. BLE is
        // always false and present mirrors usable.
        return new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, new LocationSettingsStates(gps, network, false, gps, network, false)));
    }

    private static Throwable failureOf(Object boxedResult) {
        try {
            // Kotlin boxes Result as an inline class, and its unbox-impl method returns the raw
            // value, which is a Result.Failure on failure.
            Object value = boxedResult.getClass().getMethod("unbox-impl").invoke(boxedResult);
            return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Geocoder newGeocoder(Locale locale) {
        // Creates the geocoder under id 1, so a later constructor call with id 1 collides with it.
        assertEquals(Collections.singletonList(null), ask(new GeocoderTask(api, 0), 1L, locale));
        return (Geocoder) registrar.instanceManager.getInstance(1);
    }

    /** Robolectric has no geocode provider behind forward lookups with bounds: this one records and answers them. */
    private void fakeGeocodeService(Geocoder geocoder) {
        // Replaces the Geocoder's private mService with a dynamic proxy of ILocationManager. Only
        // forwardGeocode is handled; every other method returns null.
        ReflectionHelpers.setField(geocoder, "mService", Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("forwardGeocode")) {
                        ForwardGeocodeRequest request = (ForwardGeocodeRequest) args[0];
                        lookups.add(request.getLocationName() + " " + request.getMaxResults() + " " + request.getLowerLeftLatitude() + " "
                                + request.getLowerLeftLongitude() + " " + request.getUpperRightLatitude() + " " + request.getUpperRightLongitude());
                        IGeocodeCallback callback = (IGeocodeCallback) args[1];
                        // The callback runs before the proxy returns, so the handler's reply is
                        // already set when ask reads it.
                        if (serviceError != null) callback.onError(serviceError);
                        else callback.onResults(serviceResults);
                    }
                    return null;
                }));
    }

    private static Address address(String locality) {
        Address address = new Address(Locale.CHINA);
        address.setLocality(locality);
        return address;
    }

    /**
     * Calls the handler with the arguments as one list and reads the reply at once, without idling
     * any looper. A handler that answers later leaves NO_REPLY.
     */
    private static Object ask(BasicMessageChannel.MessageHandler<Object> handler, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>(Dart.NO_REPLY);
        handler.onMessage(Arrays.asList(args), reply::set);
        return reply.get();
    }

    private static Object send(BinaryMessenger messenger, String channel, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>(Dart.NO_REPLY);
        // Goes through the messenger's channel lookup, so the handler registered under that pigeon
        // name must exist, and reads the reply without waiting.
        messenger.send(PIGEON + channel, Arrays.asList(args), reply::set);
        return reply.get();
    }
}
