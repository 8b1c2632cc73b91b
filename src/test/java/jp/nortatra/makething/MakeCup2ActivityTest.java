/*
 * Robolectric tests for MakeCup2Activity, held as its MakeThingActivity supertype. Each test first
 * registers fake apps that accept STL files for chosen intent actions, which decides whether the
 * view and send buttons are enabled, and then builds the activity. Edits go through the parameter
 * fields and the first field's keyboard action. Results are read from the parameter table, the
 * model and GL buffers, the renderer taken by reflection, the intents the activity starts and the
 * STL file it writes.
 */
package jp.nortatra.makething;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.nortatra.makecup2.MakeCup2Activity;
import jp.nortatra.math.Line3DFloat;
import jp.nortatra.math.Triangle3DFloat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MakeCup2ActivityTest {
    /**
     * MIME type used both in the fake receivers' filters and as the type expected on started
     * intents.
     */
    private static final String STL = "application/vnd.ms-pki.stl";
    /**
     * Content URI that view and send are expected to hand out for the exported STL file.
     */
    private static final Uri STL_URI = Uri.parse("content://jp.nortatra.makecup2.fileprovider/export/obj.stl");

    /** FileProvider keeps its roots per authority in a static cache; each test has its own cache dir. */
    @Before
    public void clearFileProviderCache() throws Exception {
        // The field is private, so it is read by reflection; clearing it makes FileProvider load
        // its roots again for this test's directories instead of reusing a previous test's.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the activity after registering an app that takes STL files for each action. */
    private static MakeThingActivity open(String... receiverActions) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String action : receiverActions) {
            // One component per action, named after that action, in a package of its own.
            ComponentName receiver = new ComponentName("stl.receiver", action);
            pm.addActivityIfNotPresent(receiver);
            IntentFilter filter = new IntentFilter(action);
            filter.addDataType(STL);
            // With no action registered, both the view and send buttons open disabled; registering
            // ACTION_VIEW or ACTION_SEND enables the matching button.
            pm.addIntentFilterForActivity(receiver, filter);
        }
        return Robolectric.buildActivity(MakeCup2Activity.class).setup().get();
    }

    private static List<String> rows(MakeThingActivity a) {
        TableLayout table = a.findViewById(R.id.parameters);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Joins each row's cells with spaces, as in "depth 70 mm"; every cell is cast to
                // TextView, so any other view type would fail here.
                s.append(j > 0 ? " " : "").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(s.toString());
        }
        return rows;
    }

    /** Types the values (null leaves a field as it is) and sends the keyboard's action on the first field. */
    private static void edit(MakeThingActivity a, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // All fields are set before the single action, so the rebuild sees every new value
                // at once; an empty string is typed in as it is and left to the activity's
                // fallback.
                a.parameterView[i].setText(values[i]);
            }
        }
        a.parameterView[0].onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The renderer that the activity set on its GLSurfaceView. */
    private static GLSurfaceView.Renderer renderer(MakeThingActivity a) throws Exception {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        // GLSurfaceView keeps its renderer in the private field mRenderer, which is read here by
        // reflection.
        return (GLSurfaceView.Renderer) field.get(a.findViewById(R.id.image));
    }

    /** The STL file holds the model shown: header, count and 50 little-endian bytes a triangle. */
    private static void assertFileHoldsModel(MakeThingActivity a) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(a.getSTLFilename().toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        List<Triangle3DFloat> model = a.model;
        // 80 header bytes, a 4-byte count and 50 bytes per triangle; for example, 2880 triangles
        // give 84 + 144000 = 144084 bytes.
        assertEquals(84 + 50 * model.size(), bb.capacity());
        assertEquals("MakeThing", new String(bb.array(), 0, 9, "ascii"));
        assertEquals(0, bb.get(9));
        bb.position(80);
        assertEquals(model.size(), bb.getInt());
        for (Triangle3DFloat t : model) {
            // Each record holds v1's normal as the facet normal, then the three positions, all as
            // 32-bit floats compared with no tolerance, so the file must store the exact float
            // casts.
            assertEquals((float) t.v1.vx, bb.getFloat(), 0f);
            assertEquals((float) t.v1.vy, bb.getFloat(), 0f);
            assertEquals((float) t.v1.vz, bb.getFloat(), 0f);
            for (Line3DFloat v : new Line3DFloat[]{t.v1, t.v2, t.v3}) {
                assertEquals((float) v.px, bb.getFloat(), 0f);
                assertEquals((float) v.py, bb.getFloat(), 0f);
                assertEquals((float) v.pz, bb.getFloat(), 0f);
            }
            // Two-byte attribute field, written as zero.
            assertEquals(0, bb.getShort());
        }
    }

    @Test
    public void opensWithTheCupFormAndModel() throws Exception {
        MakeThingActivity a = open();
        assertEquals(Arrays.asList("depth 70 mm", "mouth 60 mm", "thickness 3 mm", "volume 164 ml"), rows(a));
        // 360 steps of eight triangles each, as counted in Cup2Test.
        assertEquals(2880, a.model.size());
        assertFalse(a.findViewById(R.id.viewBtn).isEnabled());
        assertFalse(a.findViewById(R.id.sendBtn).isEnabled());
    }

    @Test
    public void editingAFieldRebuildsTheModelAndEmptyFieldsFallBack() throws Exception {
        MakeThingActivity a = open();
        // Depth becomes 80, the empty mouth field falls back to 60, and the volume row is
        // recomputed to 182.
        edit(a, "80", "", null, null);
        assertEquals(Arrays.asList("depth 80 mm", "mouth 60 mm", "thickness 3 mm", "volume 182 ml"), rows(a));
        double top = 0;
        for (Triangle3DFloat t : a.model) {
            top = Math.max(top, t.v2.py);
        }
        // The highest point is the new depth plus the thickness, 80 + 3.
        assertEquals(83.0, top, 1e-9);
        // Nine floats per triangle, for the model plus two more triangles; with 2880 triangles
        // that is (2880 + 2) * 9 = 25938.
        assertEquals((a.model.size() + 2) * 9, a.bufferVertex.capacity());
    }

    @Test
    public void editingTheVolumeScalesDepthAndMouth() throws Exception {
        MakeThingActivity a = open();
        edit(a, null, null, null, "1310");
        // 1310 is about 8 times 164, so depth and mouth double from 70 and 60, while the thickness
        // stays at 3.
        assertEquals(Arrays.asList("depth 140 mm", "mouth 120 mm", "thickness 3 mm", "volume 1310 ml"), rows(a));
    }

    @Test
    public void viewWritesTheStlAndStartsAViewer() throws Exception {
        MakeThingActivity a = open(Intent.ACTION_VIEW);
        assertTrue(a.findViewById(R.id.viewBtn).isEnabled());
        a.findViewById(R.id.viewBtn).performClick();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(STL_URI, started.getData());
        assertEquals(STL, started.getType());
        // The flags equal exactly the read grant, which lets the viewer open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
        // A second view after changing the depth to 50 must rewrite the file, so the file is
        // checked against the new model.
        edit(a, "50", null, null, null);
        a.findViewById(R.id.viewBtn).performClick();
        assertFileHoldsModel(a);
    }

    @Test
    public void sendStreamsTheStl() throws Exception {
        MakeThingActivity a = open(Intent.ACTION_SEND);
        assertTrue(a.findViewById(R.id.sendBtn).isEnabled());
        a.findViewById(R.id.sendBtn).performClick();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals(STL, started.getType());
        // Send hands the file over in the EXTRA_STREAM extra.
        assertEquals(STL_URI, started.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
        assertFileHoldsModel(a);
    }

    @Test
    public void previewDrawsTheModelAndTheBase() throws Exception {
        MakeThingActivity a = open();
        GLSurfaceView.Renderer renderer = renderer(a);
        List<String> calls = new ArrayList<>();
        // A dynamic proxy for GL10 records every call as its name and arguments, and returns null
        // for each.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });

        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 400, 800);
        renderer.onDrawFrame(gl);

        assertTrue(calls.contains("glEnable[" + GL10.GL_DEPTH_TEST + "]"));
        assertTrue(calls.contains("glMatrixMode[" + GL10.GL_PROJECTION + "]"));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("glFrustumf")));
        // The frame ends by drawing the model and two more base triangles: (2880 + 2) * 3 = 8646
        // vertices from index 0.
        assertEquals("glDrawArrays[" + GL10.GL_TRIANGLES + ", 0, " + (2880 + 2) * 3 + "]",
                calls.get(calls.size() - 1));
    }

    @Test
    public void anEditDuringAFrameLeavesThatFrameOnOneModel() throws Exception {
        MakeThingActivity a = open();
        Object vertex = a.bufferVertex;
        Object normal = a.bufferNormal;
        List<Object> pointers = new ArrayList<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glVertexPointer")) {
                        // args[3] is the pointer of glVertexPointer(size, type, stride, pointer),
                        // and args[2] below is the pointer of glNormalPointer(type, stride,
                        // pointer).
                        pointers.add(args[3]);
                        // The edit runs in the middle of the frame, right after the vertex pointer
                        // is passed, and replaces the model and its buffers.
                        edit(a, "80", null, null, null);
                    } else if (method.getName().equals("glNormalPointer")) {
                        pointers.add(args[2]);
                    }
                    return null;
                });

        renderer(a).onDrawFrame(gl);

        // Confirms that the edit did replace the normal buffer, so the check below has something
        // to catch.
        assertTrue(normal != a.bufferNormal);
        // The frame still used the normal buffer of the model it started with, not the one built
        // by the edit.
        assertEquals(Arrays.asList(vertex, normal), pointers);
    }
}
