package com.renbetro.android.activity;

import static com.renbetro.android.activity.StandInPlayer.http;
import static com.renbetro.android.activity.StandInPlayer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renbetro.android.R;
import com.renbetro.android.RenbeTroApplication;
import com.renbetro.android.data.Eyetivity;
import com.renbetro.android.data.InventoryItem;
import com.renbetro.android.view.InventoryIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import se.altevel.androidutil.work.ImageManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EyetivityAndInventoryTest {

    StandInServer server;
    RenbeTroApplication app;
    String token;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The reset comes before registration, so the player is created on a cleared server.
        server.reset();
        app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        StandInPlayer.register("bert");
        StandInPlayer.logIn(app, "bert");
        token = app.getServerCommunication().getToken();
    }

    @After
    public void tearDown() {
        app.getPusherClient().unRegisterPusher();
    }

    static String badge(MainActivity a) {
        // The badge sits inside the eyetivities tab. A hidden badge reads as the empty string, so
        // callers compare the count and its visibility at once.
        View badge = a.findViewById(R.id.navigation_bar_eyetivities).findViewById(R.id.text_notification);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    static boolean bold(View row) {
        TextView title = (TextView) row.findViewById(R.id.title_eyetivity_item);
        // A title counts as bold if its paint fakes bold or its typeface has the BOLD bit. A null
        // typeface can only pass through the paint check.
        return title.getPaint().isFakeBoldText() || title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    JsonElement onStandIn(String list, int id) throws Exception {
        // Fetches the whole list with the stored token and scans it for the id, returning null
        // when no entry matches.
        for (JsonElement e : JsonParser.parseString(http("GET", "/api/" + list, token, null)).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void eyetivitiesNewestFirstMarkedReadAndPushedOnesAdded() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A badge of 2 unread entries shows that the first load from the server has arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(a).equals("2");
            }
        });
        // The current first element is kept so the next wait can tell when opening the tab has
        // replaced the list with a fresh load.
        final Eyetivity shown = a.mEyetivities.get(0);
        a.findViewById(R.id.navigation_bar_eyetivities).performClick();
        assertEquals(View.VISIBLE, a.mEyetivityList.getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.mEyetivities.get(0) != shown;
            }
        });
        String order = "";
        for (Eyetivity e : a.mEyetivities) {
            order += e.getType() + " ";
        }
        // The list is newest first. The trailing space comes from the loop that joins the types.
        assertEquals("bossAvailable treasureDelivery bossDefeated bossNoLongerAvailable ", order);
        View unread = a.mEyetivityAdapter.getView(0, null, a.mEyetivityList);
        assertTrue(bold(unread));
        // Row 0 is unread and expected bold, and row 2 is expected plain.
        assertFalse(bold(a.mEyetivityAdapter.getView(2, null, a.mEyetivityList)));

        // The id is taken before the click, so the server's record can be looked up afterwards.
        final int id = a.mEyetivities.get(0).getId();
        unread.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(a).equals("1");
            }
        });
        // The badge dropping from 2 to 1 shows the read was handled. Both the local item and the
        // server's copy must now say read.
        assertEquals("read", a.mEyetivities.get(0).getStatus());
        assertEquals("read", onStandIn("eyetivities", id).getAsJsonObject().get("status").getAsString());
        assertFalse(bold(a.mEyetivityAdapter.getView(0, null, a.mEyetivityList)));

        // The date is today at noon UTC, built from the current date so the expected order holds
        // whatever day the test runs.
        final String pushed = "{\"id\":999,\"type\":\"bossDefeated\",\"status\":\"unread\",\"bossName\":\"Boss\",\"createdAt\":\""
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T12:00:00Z\"}";
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.push(app.getCurrentPlayer().getPrivateChannel(), "eyeChanged", pushed) == 1;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(a).equals("2");
            }
        });
        // Four loaded entries plus the pushed one. The badge back at 2 counts the pushed unread
        // entry.
        assertEquals(5, a.mEyetivities.size());
        // Sorted by day: before yesterday's treasure delivery, not appended at the end.
        assertEquals(999, a.mEyetivities.get(1).getId());
    }

    @Test
    public void inventoryListsItemsAndUsesOnlyUsableOnes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_bar_inventory).performClick();
        // The tab click only records the intent in Robolectric, so the test builds the inventory
        // screen from that intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        final InventoryActivity a = Robolectric.buildActivity(InventoryActivity.class, next).setup().get();
        // Four items in the adapter show that the inventory reply has been bound.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.mAdapter.getCount() == 4;
            }
        });
        GridView grid = (GridView) a.findViewById(R.id.inventory_list);
        int usable = -1;
        int notMobile = -1;
        // Finds the last item that isn't for mobile and the first mobile item not yet used. The
        // test needs both, and an index left at -1 makes the get below throw.
        for (int i = 0; i < a.mItems.size(); i++) {
            InventoryItem item = a.mItems.get(i);
            if (!item.isForMobile()) {
                notMobile = i;
            } else if (!item.isUsed() && usable < 0) {
                usable = i;
            }
        }

        final InventoryItem other = a.mItems.get(notMobile);
        // The non-mobile item is clicked first, and at the end its server copy must still be
        // unused.
        grid.performItemClick(null, notMobile, notMobile);
        final InventoryItem item = a.mItems.get(usable);
        grid.performItemClick(null, usable, usable);
        final int position = usable;
        // The adapter's item turning used shows the use call has come back.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.mAdapter.getItem(position).isUsed();
            }
        });
        assertTrue(onStandIn("inventory", item.getId()).getAsJsonObject().get("used").getAsBoolean());
        assertFalse(onStandIn("inventory", other.getId()).getAsJsonObject().get("used").getAsBoolean());
        // The app-wide inventory at the same position must show the change too, which relies on it
        // being in the screen's order.
        assertTrue(app.getInventory().get(position).isUsed());
    }

    @Test
    public void inventoryIconsKeepTheirOwnItemAndSurviveAResize() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_bar_inventory).performClick();
        // visible() attaches the window, so the grid lays out real child cells.
        final InventoryActivity a = Robolectric.buildActivity(InventoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        final GridView grid = (GridView) a.findViewById(R.id.inventory_list);
        // Waits until the first cell is laid out with its info panel shown, which means an item
        // has been bound to it.
        waitFor(() -> grid.getChildCount() > 0
                && grid.getChildAt(0).findViewById(R.id.view_inventory_info).getVisibility() == View.VISIBLE);
        InventoryIconView icon = (InventoryIconView) grid.getChildAt(0).findViewById(R.id.icon_inventory_item);
        InventoryItem item = a.mItems.get(0);

        // given another item and then its own again, the other item's later image changes nothing
        icon.addInventoryItem(new Gson().fromJson("{\"id\":99,\"gameKey\":\"lucky-sevens\",\"gameProvider\":\"NetEnt\","
                + "\"gameTitle\":\"Lucky Sevens\",\"spins\":5,\"active\":true,\"mobile\":true}", InventoryItem.class));
        final AtomicBoolean arrived = new AtomicBoolean();
        // The test asks the image manager for the same URL with a listener of its own, only to
        // learn when that download ends, whether the image was found or not.
        app.getImageManager().getImage(app.getString(R.string.config_image_base_url_fmt, app.getString(R.string.config_server_url))
                + app.getString(R.string.image_request_game_icon_fmt, "netent", "lucky-sevens"), false, null, new ImageManager.ImageListener() {
            public void onImageDownloaded(String url, Bitmap bitmap) {
                arrived.set(true);
            }

            public void onImageNotFound(String url, Exception exception) {
                arrived.set(true);
            }
        });
        icon.addInventoryItem(item);
        waitFor(arrived::get);
        // The extra 200 ms and the idle let the icon's own callback for that image run on the main
        // looper before its title is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.getGameTitle(), ((TextView) icon.findViewById(R.id.text_game_name_inventory_icon)).getText().toString());

        // a new icon given no item can still be resized
        InventoryIconView empty = new InventoryIconView(a);
        a.addContentView(empty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100));
        waitFor(() -> empty.getHeight() > 0);
        // There is no assertion here: the test passes as long as binding null and the relayout to
        // half the height throw nothing.
        empty.addInventoryItem(null);
        shadowOf(Looper.getMainLooper()).idle();
        empty.layout(0, 0, empty.getWidth(), 50);
    }
}
