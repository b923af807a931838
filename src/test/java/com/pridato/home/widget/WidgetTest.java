package com.pridato.home.widget;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pridato.home.AppTestCase;
import com.pridato.home.R;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.main.UserModel;
import com.pridato.home.util.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets, driven by the page's calls and by the broadcasts the launcher and the widgets send. */
public class WidgetTest extends AppTestCase {

    private Context context;
    /**
     * Robolectric's shadow of the widget manager; it creates pinned widgets and holds the view
     * each widget last received.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void forgetWidgets() throws Exception {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Runs before each test because Robolectric keeps loaded classes between tests, so static
        // widget state would otherwise leak from one test into the next.
        processRestart();
    }

    /** What a new process starts with: the widget classes' statics are empty, the stored prefs stay. */
    private static void processRestart() throws Exception {
        // With sInstance null, the next WidgetManager use gets a new instance that has no
        // in-memory state, only the stored prefs.
        setStatic(WidgetManager.class, "sInstance", null);
        // The device caches of the grid factory and the providers are emptied the same way;
        // widgetInfoMap is public, so it needs no reflection.
        setStatic(DeviceRemoteViewsFactory.class, "mDeviceModels", null);
        ((Map<?, ?>) getStatic(BaseControlDevProvider.class, "widgetViewMap")).clear();
        ((Map<?, ?>) getStatic(BaseControlDevProvider.class, "deviceModelMap")).clear();
        ControlDeviceProvider.widgetInfoMap.clear();
    }

    /**
     * Reads a static field by name, private ones included; a renamed field fails here with
     * NoSuchFieldException when the test runs, not at compile time.
     */
    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static field by name; Field.set still throws IllegalAccessException for a static
     * final field even after setAccessible.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A device of the logged-in user, known to the stand-in API, as the page passes it. */
    private JsonObject device(String did, String name, String type, int netMod, String group) {
        // Builds the device JSON and registers it with api. The tests then change the returned
        // object to simulate changes made elsewhere, so they rely on api keeping this same object.
        JsonObject d = new JsonObject();
        d.addProperty("did", did);
        d.addProperty("name", name);
        d.addProperty("type", type);
        d.addProperty("format", "");
        d.addProperty("mac", "34:B4:72:19:B8:C5");
        d.addProperty("power", 0);
        // net_mod 0 is a networked device; 1 is refused by the older widget and left out of the
        // grid.
        d.addProperty("net_mod", netMod);
        d.addProperty("online", 1);
        d.addProperty("shared", false);
        // A non-empty group marks a group device, which the older widget refuses.
        d.addProperty("group", group);
        // uid ties the device to the logged-in user; the grid drops a device whose uid changes.
        d.addProperty("uid", UserModel.getUserId());
        api.putDevice(d);
        return d;
    }

    /** The page's addToDesk, then the launcher pins the widget it asked for. */
    private int pinLamp(int power) {
        JsonObject lamp = device("lamp1", "台灯", "led", 0, "");
        lamp.addProperty("power", power);
        // addToDesk comes before createWidget, so the device is already waiting when the widget
        // being pinned gets its first update.
        android.addToDesk(lamp.toString());
        return widgets.createWidget(ControlDev_2Provider.class, R.layout.device_control_widget);
    }

    private String name(int widgetId) {
        // Reads the name from the view the widget last received, not from the provider's state.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.device_name_tv)).getText().toString();
    }

    private int icon(int widgetId) {
        ImageView img = widgets.getViewFor(widgetId).findViewById(R.id.device_img_view);
        // getCreatedFromResId gives the drawable resource the ImageView was set from, so icons
        // compare against R.drawable ids.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    /** The devices WidgetManager stores, by widget id. */
    private String stored() {
        // WidgetManager stores the device JSON as a string inside JSON, so its quotes come
        // escaped; that is why the tests search for \"power\":1.
        return context.getSharedPreferences("widget_device_info", 0).getString("cache_dev_info_key", "");
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // null when no dialog was shown since the last ShadowDialog.reset; otherwise it returns
        // all the texts of the latest dialog, joined with no separator.
        return d == null ? null : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v) {
        // Depth-first: a TextView gives its own text, a group gives its children's texts in order,
        // and any other view gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void addToDeskThenTheUpdateShowsTheDevice() {
        startApp();
        // power 1 must show the open icon as soon as the pin's update has run.
        int id = pinLamp(1);
        assertEquals("台灯", name(id));
        assertEquals(R.drawable.widget_open_new, icon(id));
        assertTrue(stored().contains("lamp1"));
    }

    @Test
    public void aTapTogglesThePowerOnTheApiAndSwapsTheIcon() {
        startApp();
        int id = pinLamp(0);
        // The tap's effect arrives asynchronously, so waitFor polls until the icon turns open.
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        waitFor(() -> icon(id) == R.drawable.widget_open_new);
        assertEquals(1, api.device("lamp1").get("power").getAsInt());
        // The exact request body matters: the device id and the new power, 1 after 0.
        assertTrue(api.requests().contains("POST device/control {\"did\":\"lamp1\",\"power\":1}"));
    }

    @Test
    public void aTapThatCannotReachTheApiToastsAFailure() {
        startApp();
        int id = pinLamp(0);
        // With the API stopped, the control call fails; the icon must stay closed instead of
        // changing before the API confirms.
        api.stop();
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        waitFor(() -> "设备控制失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.widget_close_new, icon(id));
    }

    @Test
    public void afterARestartTheLaunchersUpdateReadsTheStoredDevice() throws Exception {
        startApp();
        JsonObject lamp = device("lamp1", "台灯", "led", 0, "");
        android.addToDesk(lamp.toString());
        // The page's copy was sent with power 0 while api now reports 1; the update must fetch and
        // store the API's value.
        lamp.addProperty("power", 1); // the API knows better than the page's copy
        int id = widgets.createWidget(ControlDev_2Provider.class, R.layout.device_control_widget);
        waitFor(() -> stored().contains("\\\"power\\\":1"));
        waitFor(() -> icon(id) == R.drawable.widget_open_new); // the icon follows the API too

        // From here on only the shared prefs remain, as after the process has died.
        processRestart();
        lamp.addProperty("power", 0); // switched off elsewhere meanwhile
        // the system's update, to that provider alone (Robolectric would hand it to every provider)
        new ControlDev_2Provider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The update after the restart starts from the stored device and then refreshes it from
        // the API, where power is now 0.
        waitFor(() -> stored().contains("\\\"power\\\":0"));
        waitFor(() -> icon(id) == R.drawable.widget_close_new);
        // the next tap turns it on, from the power the API reported
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        // The tap sends power 1, so the toggle started from the reported 0, not from the 1 stored
        // before the restart.
        waitFor(() -> api.device("lamp1").get("power").getAsInt() == 1);
    }

    @Test
    public void aTapAfterARestartKeepsTheWholeWidget() throws Exception {
        startApp();
        int id = pinLamp(0);
        processRestart();
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a launcher does, an update replaces the whole view
        // Every update now replaces the whole view, so the first tap after the restart must resend
        // the name as well as the icon, or the name would come back blank.
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        waitFor(() -> icon(id) == R.drawable.widget_open_new);
        assertEquals("台灯", name(id));
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        // A second tap turns the lamp off again, showing that the state after the first tap was
        // kept.
        waitFor(() -> api.device("lamp1").get("power").getAsInt() == 0);
    }

    @Test
    public void addToDeskPastTheLimitShowsItsDialogUntilTheWidgetIsDeleted() {
        startApp();
        int id = pinLamp(0);
        // With one control widget already pinned, a second addToDesk gets the limit dialog.
        android.addToDesk(device("lamp2", "吊灯", "led", 0, "").toString());
        idle();
        assertEquals("添加到桌面的设备已达上限", dialogText());

        // The launcher's delete broadcast must free the slot. ShadowDialog.reset clears the old
        // dialog, so the null check below sees only new dialogs.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, ControlDev_2Provider.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        ShadowDialog.reset();
        int second = pinLamp(0);
        assertNull(dialogText());
        assertEquals("台灯", name(second));
    }

    @Test
    public void theDeepLinkAsksThePageAndItsAnswerBindsTheOlderWidget() {
        startApp();
        // ControlDeviceProvider is the older widget; it is bound by picking a device on the page,
        // not by addToDesk.
        int id = widgets.createWidget(ControlDeviceProvider.class, R.layout.device_control_widget);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("widget://device.add?widgetId=" + id)));
        waitForJs("javascript:selectWidgetDevice('{\"widgetId\":\"" + id + "\",\"count\":1}')");

        // Here the widgetId is a JSON string, and in the next test it is a number; both forms must
        // bind the widget.
        android.selectWidgetDeviceComplete("{\"widgetId\":\"" + id + "\",\"list\":[" + device("lamp1", "台灯", "led", 0, "") + "]}");
        idle();
        // On success the page gets editOnclick, and the binding is stored under widget_control_
        // plus the widget id.
        assertTrue(jsCalls().contains("javascript:editOnclick()"));
        assertEquals("台灯", name(id));
        assertTrue(context.getSharedPreferences("widget_device_info", 0).getString("widget_control_" + id, "").contains("lamp1"));
    }

    @Test
    public void theOlderWidgetShowsThePowerAndTapsTurnTheDeviceOffAndOn() {
        startApp();
        int id = widgets.createWidget(ControlDeviceProvider.class, R.layout.device_control_widget);
        JsonObject lamp = device("lamp1", "台灯", "led", 0, "");
        lamp.addProperty("power", 1);
        android.selectWidgetDeviceComplete("{\"widgetId\":" + id + ",\"list\":[" + lamp + "]}");
        idle();
        // The older widget uses device_open and device_close, not the widget_*_new icons of
        // ControlDev_2Provider.
        assertEquals(R.drawable.device_open, icon(id));
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        waitFor(() -> icon(id) == R.drawable.device_close);
        assertEquals(0, api.device("lamp1").get("power").getAsInt());
        widgets.getViewFor(id).findViewById(R.id.device_img_view).performClick();
        waitFor(() -> icon(id) == R.drawable.device_open);
        assertEquals(1, api.device("lamp1").get("power").getAsInt());

        lamp.addProperty("power", 0); // switched off elsewhere meanwhile
        // The update reads the power again from the API, so the icon must follow the 0 set
        // elsewhere.
        new ControlDeviceProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        waitFor(() -> icon(id) == R.drawable.device_close);
    }

    @Test
    public void selectWidgetDeviceCompleteRefusesGroupsOfflineKindsAndDevicesWithNoIcon() {
        startApp();
        int id = widgets.createWidget(ControlDeviceProvider.class, R.layout.device_control_widget);
        // Each case must be refused with its own dialog: a group device, a device with net_mod 1,
        // and a fan, a kind that has no widget icon.
        String[][] cases = {
                {"不允许添加分组设备", device("g1", "客厅", "led", 0, "客厅").toString()},
                {"不允许添加未联网设备", device("b1", "蓝牙灯", "led", 1, "").toString()},
                {"请选择其它支持的设备", device("f1", "风扇", "fan", 0, "").toString()},
        };
        for (String[] c : cases) {
            android.selectWidgetDeviceComplete("{\"widgetId\":" + id + ",\"list\":[" + c[1] + "]}");
            idle();
            assertEquals(c[0], dialogText());
        }
        // None of the refusals may bind the widget: there is no editOnclick call and nothing is
        // stored under its key.
        assertFalse(jsCalls().contains("javascript:editOnclick()"));
        assertEquals("", context.getSharedPreferences("widget_device_info", 0).getString("widget_control_" + id, ""));
    }

    @Test
    public void aGridPlacedBeforeAnyLoginAsksTheApiWithoutCrashing() {
        HttpUtil.updateBaseUrl(api.baseUrl()); // the stand-in API, with no user logged in yet
        // Only the request is checked: placing the grid must still query device/list with no user
        // and not throw.
        widgets.createWidget(DeviceWidgetProvider.class, R.layout.device_appwidget);
        waitFor(() -> api.requests().stream().anyMatch(r -> r.startsWith("GET device/list")));
    }

    @Test
    public void theGridListsTheUsersWifiDevicesAndATapOpensTheApp() {
        startApp();
        device("lamp1", "台灯", "led", 0, "");
        device("b1", "蓝牙灯", "led", 1, "");
        device("f1", "风扇", "fan", 0, "");
        int id = widgets.createWidget(DeviceWidgetProvider.class, R.layout.device_appwidget);

        // the host binds the adapter service named by the widget
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(DeviceWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate starts loading, and getCount stays 0 until the list arrives. Of the three
        // devices, lamp1 is the only one the grid may list.
        factory.onCreate();
        waitFor(() -> factory.getCount() == 1);
        // getViewAt returns RemoteViews; applying them into a throwaway parent inflates the cell,
        // so its text can be read.
        View cell = factory.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("台灯", ((TextView) cell.findViewById(R.id.device_name_tv)).getText().toString());

        // The header icon opens Main2Activity.
        widgets.getViewFor(id).findViewById(R.id.widget_icon).performClick();
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());

        // A cell tap arrives as GRID_ACTION with the cell index in EXTRA_ITEM, and that index must
        // be passed on as the activity's position extra.
        context.sendBroadcast(new Intent(DeviceWidgetProvider.GRID_ACTION).setComponent(new ComponentName(context, DeviceWidgetProvider.class))
                .putExtra(DeviceWidgetProvider.EXTRA_ITEM, 0));
        idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("position", -1));
    }

    /**
     * Binds the grid's adapter service for the given widget id and starts its loading, as a widget
     * host does.
     */
    private RemoteViewsService.RemoteViewsFactory gridFactory(int id) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(DeviceWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        return factory;
    }

    @Test
    public void oneGridGoingLeavesTheOtherItsDevices() {
        startApp();
        device("lamp1", "台灯", "led", 0, "");
        RemoteViewsService.RemoteViewsFactory first = gridFactory(widgets.createWidget(DeviceWidgetProvider.class, R.layout.device_appwidget));
        RemoteViewsService.RemoteViewsFactory second = gridFactory(widgets.createWidget(DeviceWidgetProvider.class, R.layout.device_appwidget));
        waitFor(() -> second.getCount() == 1);
        // The device list is a static of DeviceRemoteViewsFactory, so destroying one factory must
        // not empty the list the other factory reads.
        first.onDestroy();
        assertEquals(1, second.getCount());
    }

    @Test
    public void aShorterListBetweenTheHostsCountAndItsCellsShowsNoStaleCell() {
        startApp();
        device("lamp1", "台灯", "led", 0, "");
        JsonObject lamp2 = device("lamp2", "吊灯", "led", 0, "");
        int id = widgets.createWidget(DeviceWidgetProvider.class, R.layout.device_appwidget);
        RemoteViewsService.RemoteViewsFactory grid = gridFactory(id);
        waitFor(() -> grid.getCount() == 2);
        lamp2.addProperty("uid", "someone-else"); // removed from the account meanwhile
        new DeviceWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // getDeviceModel(1) being null means the shared list shrank to one device. The host still
        // believes there are 2 cells and asks for cell 1, which must be null, not the stale lamp2.
        waitFor(() -> DeviceRemoteViewsFactory.getDeviceModel(1) == null);
        assertNull(grid.getViewAt(1)); // the host asks again after the data-changed notice
    }

    @Test
    public void aGridTapAfterARestartOpensTheApp() {
        // With no startApp and the statics cleared, a cell tap with nothing loaded must still open
        // the app.
        context.sendBroadcast(new Intent(DeviceWidgetProvider.GRID_ACTION).setComponent(new ComponentName(context, DeviceWidgetProvider.class))
                .putExtra(DeviceWidgetProvider.EXTRA_ITEM, 0));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), started.getComponent().getClassName());
    }
}
