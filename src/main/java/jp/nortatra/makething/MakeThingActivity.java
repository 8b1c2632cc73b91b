/*
 * Lets the user edit a Thing's parameters, previews the resulting triangles with OpenGL ES, and
 * exports them as binary STL for other apps. onCreate gives the Thing its initial values, builds
 * the model and the shared vertex and normal buffers, then adds one table row per parameter. Each
 * editor action sends every field back to the Thing, rebuilds the model and buffers, and shows the
 * Thing's adjusted values. The GL thread reads the buffers under the activity's lock. The view and
 * send buttons rewrite the STL file before starting another app.
 */
package jp.nortatra.makething;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.nortatra.math.Triangle3DFloat;

public class MakeThingActivity extends AppCompatActivity {
    private static final String TAG = "MakeThingActivity";

    Thing thing;

    /**
     * Android creates activities through a public no-argument constructor, so this one is reached
     * only through a subclass passing its Thing, as MakeCup2Activity does.
     */
    public MakeThingActivity(Thing thing) {
        super();
        this.thing = thing;
    }

    /**
     *
     * 画面生成時の処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_thing);

        // 入力パラメータを配列化
        Parameter[] parameters = getParameterList();
        // onDrawFrame dereferences bufferVertex, so the model and buffers are built from the
        // initial values before the renderer is attached below.
        List<String> list = new ArrayList<>();
        for(Parameter p : parameters) {
            list.add(p.init);
        }
        // 初期値のセット
        thing.setParameter(list.toArray(new String[]{}));

        // 初期値からModel生成
        model = thing.getModel();
        modelToBuffer();

        // EditText で入力後の処理
        TextView.OnEditorActionListener otl = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "volume onEditorAction");
                // Field i matches row i of the Thing's parameter list, so an empty field falls
                // back to that row's initial value, not to the last value used.
                List<String> list = new ArrayList<>();
                int i = 0;
                // 入力パラメータを配列に格納
                for(EditText e : parameterView) {
                    CharSequence str = e.getText();
                    if( str.length() > 0 ) {
                        list.add(str.toString());
                    } else {
                        list.add( (String)thing.getParameterList()[i][1]);
                    }
                    i++;
                }
                thing.setParameter(list.toArray(new String[]{}));
                // 新しいModel生成
                model = thing.getModel();
                modelToBuffer();

                // The values are read back because setParameter may change them; Cup2 scales depth
                // and mouth when the volume changes, and the fields then show the scaled sizes.
                String[] s = thing.getParameter();
                i=0;
                for(EditText e : parameterView) {
                    e.setText(s[i]);
                    i++;
                }
                for(EditText e : parameterView) {
                    e.setSelection(e.getText().length());
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        };

        // フォーカス変更時にカーソルを末尾へ移動
        View.OnFocusChangeListener offl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Moves the cursor of every field to the end of its text, not only the field whose
                // focus changed.
                for(EditText e : parameterView) {
                    e.setSelection(e.getText().length());
                }
            }
        };

        // クリックの処理
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(EditText e : parameterView) {
                    e.setSelection(e.getText().length());
                }
            }
        };

        TableLayout tl = findViewById(R.id.parameters);

        // editTextList keeps the order of parameters, which the editor listener relies on for its
        // index fallback.
        List<EditText> editTextList = new ArrayList<>();
        for(Parameter p : parameters) {
            TableRow tr = new TableRow(this);
            // NAME
            TextView textView = new TextView(this);
            textView.setText(p.name);
            textView.setGravity(Gravity.RIGHT);
            textView.setClickable(true);
            textView.setOnClickListener(ocl);
            tr.addView(textView);

            // VALUE
            EditText editText = new EditText(this);
            editText.setText(p.init);
            {
                // INTEGER gets a numeric keyboard, DECIMAL adds the decimal point, and TEXT or any
                // other type keeps plain text.
                int inputType = InputType.TYPE_CLASS_TEXT;
                if (ParameterType.INTEGER == p.type) {
                    inputType = InputType.TYPE_CLASS_NUMBER;
                } else if (ParameterType.DECIMAL == p.type) {
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                }
                editText.setInputType(inputType);
            }
            // Width in ems uses integer division: a length of 2 gives 2, and 3 or 4 give 3.
            editText.setEms((p.length +1) / 2 + 1);

            editText.setGravity(Gravity.RIGHT);
            editText.setOnEditorActionListener(otl);
            editText.setOnFocusChangeListener(offl);
            tr.addView(editText);

            // UNIT
            TextView unit = new TextView(this);
            unit.setText(p.unit);
            unit.setClickable(true);
            unit.setOnClickListener(ocl);
            tr.addView(unit);

            tl.addView(tr);
            editTextList.add(editText);
        }
        parameterView = editTextList.toArray(new EditText[]{});


        Button viewBtn = findViewById(R.id.viewBtn);
        {
            // Probed once at creation: if no installed app answers a view intent for the STL path,
            // the button stays disabled for the life of the screen.
            Intent intent = createIntentView(getSTLFilename());

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
            if (resInfoList.size() == 0) {
                viewBtn.setEnabled(false);
            }
        }
        viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "view");

                File file = getSTLFilename();
                // The STL file is rewritten on each click, so it always matches the current model;
                // nothing is started when it could not be written.
                if (!modelToStlFile(file)) {
                    return;
                }

                Intent intent = createIntentView(file);

                startActivity(intent);
            }
        });


        ImageButton sendBtn = findViewById(R.id.sendBtn);
        {
            // Same probe as for the view button, for an ACTION_SEND intent.
            Intent intent = createIntentSend(getSTLFilename());

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
            if (resInfoList.size() == 0) {
                sendBtn.setEnabled(false);
            }
        }
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "send");

                File file = getSTLFilename();
                // As with the view button, the file is rewritten from the current model first.
                if (!modelToStlFile(file)) {
                    return;
                }

                Intent intent = createIntentSend(file);

                startActivity(intent);
            }
        });

        GLSurfaceView glSurfaceView = findViewById(R.id.image);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer, to back the tests enabled in onSurfaceCreated.
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        glSurfaceView.setRenderer( new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Log.d(TAG, "onSurfaceCreated");
                gl.glEnable(GL10.GL_DEPTH_TEST);
                gl.glEnable(GL10.GL_STENCIL_TEST);
                gl.glEnable(GL10.GL_LIGHTING);
                gl.glEnable(GL10.GL_COLOR_BUFFER_BIT);
                gl.glDepthFunc(GL10.GL_LEQUAL);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Log.d(TAG, "onSurfaceChanged");
                gl.glViewport(0, 0, width, height);
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // Uses a 45-degree vertical field of view and clips from 1 to 1000 units; the
                // model sits 400 units away, inside that range.
                GLU.gluPerspective(gl, 45.0f, width / (float) height, 1.0f, 1000.0f);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Both buffers are taken together, so an edit on the UI thread cannot pair one
                // model's vertices with another's normals or count.
                FloatBuffer vertex;
                FloatBuffer normal;
                synchronized (MakeThingActivity.this) {
                    vertex = bufferVertex;
                    normal = bufferNormal;
                }

                gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glVertexPointer(3, GL10.GL_FLOAT,0 ,vertex);
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                gl.glNormalPointer(GL10.GL_FLOAT, 0,normal);

                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                // Moves the scene 70 units down and 400 units away, then tilts it 20 degrees about
                // the x axis.
                gl.glTranslatef(0.0f, -60.0f - 10.0f, -400.0f);
                gl.glRotatef(20.0f, 1.0f, 0.0f, 0.0f);

                // For Cup2's 2880 triangles the buffer holds 2882 * 9 floats, so 8646 vertices are
                // drawn; the last six are the flat rectangle added in modelToBuffer.
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertex.capacity() / 3);

            }
        } );
    }

    /**
     * Written on the UI thread by modelToBuffer and read on the GL thread; both are replaced
     * together under the activity's lock.
     */
    FloatBuffer bufferVertex;
    FloatBuffer bufferNormal;
    EditText[] parameterView;

    /**
     * Replaced on each edit; read by both the preview buffers and the STL writer.
     */
    List<Triangle3DFloat> model ;

    public void modelToBuffer() {
        // Uses direct buffers in native byte order, as GL pointer calls need: 9 four-byte floats
        // per triangle, plus two extra triangles. For Cup2 that is 103752 bytes each.
        ByteBuffer vertex = ByteBuffer.allocateDirect((model.size() + 2) * 4 * 9);
        ByteBuffer normal = ByteBuffer.allocateDirect((model.size() + 2) * 4 * 9);
        vertex.order(ByteOrder.nativeOrder());
        normal.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuf = vertex.asFloatBuffer();
        FloatBuffer normalBuf = normal.asFloatBuffer();
        // Positions and normals are written in step, so index n in both buffers describes the same
        // vertex.
        for (Triangle3DFloat tf : model ) {
            vertexBuf.put((float)tf.v1.px).put((float)tf.v1.py).put((float)tf.v1.pz);
            normalBuf.put((float)tf.v1.vx).put((float)tf.v1.vy).put((float)tf.v1.vz);
            vertexBuf.put((float)tf.v2.px).put((float)tf.v2.py).put((float)tf.v2.pz);
            normalBuf.put((float)tf.v2.vx).put((float)tf.v2.vy).put((float)tf.v2.vz);
            vertexBuf.put((float)tf.v3.px).put((float)tf.v3.py).put((float)tf.v3.pz);
            normalBuf.put((float)tf.v3.vx).put((float)tf.v3.vy).put((float)tf.v3.vz);
        }
        // Two extra triangles form an 85.6 by 53.98 rectangle in the y=0 plane with +y normals;
        // they appear only in the preview, not in the STL.
        vertexBuf.put(0.0f).put(0.0f).put(0.0f);
        normalBuf.put(0.0f).put(1.0f).put(0.0f);
        vertexBuf.put(85.6f).put(0.0f).put(0.0f);
        normalBuf.put(0.0f).put(1.0f).put(0.0f);
        vertexBuf.put(85.6f).put(0.0f).put(53.98f);
        normalBuf.put(0.0f).put(1.0f).put(0.0f);
        vertexBuf.put(85.6f).put(0.0f).put(53.98f);
        normalBuf.put(0.0f).put(1.0f).put(0.0f);
        vertexBuf.put(0.0f).put(0.0f).put(53.98f);
        normalBuf.put(0.0f).put(1.0f).put(0.0f);
        vertexBuf.put(0.0f).put(0.0f).put(0.0f);
        normalBuf.put(0.0f).put(1.0f).put(0.0f);
        // Rewinds both buffers, which the puts left at their end, so GL reads from the first
        // float.
        vertexBuf.position(0);
        normalBuf.position(0);
        synchronized (this) {
            bufferVertex = vertexBuf;
            bufferNormal = normalBuf;
        }

    }

    /**
     *  STLデータのファイル名
     */
    public File getSTLFilename() {
        // The same fixed cache path serves the probes and both buttons, so each export overwrites
        // the previous one.
        File exportDir = new File(getCacheDir(), "export");
        return new File(exportDir, "obj.stl" );
    }

    /**
     *  STLデータの作成とファイル保存
     */
    public boolean modelToStlFile(File file) {
        try {

            // Creates the export directory on first use; FileOutputStream then truncates any
            // earlier file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            modelToStl( fileOutputStream);

            fileOutputStream.close();
            return true;
        } catch (IOException ex) {
            Log.e(TAG,"modelToStlFile ",ex);
            return false;
        }
    }

    /**
     * STLデータの作成
     */
    public void modelToStl( OutputStream outputStream ) throws IOException {

        // For Cup2's 2880 triangles the buffer is 84 + 2880 * 50 = 144084 bytes; the loop fills it
        // exactly, so array() is written whole.
        final int l = model.size() ;
        // STLヘッダ 80 + Triangle数 4 + Triangle数 * (法線ベクトル 4*3 + 頂点座標 4*9 + extra 2)
        ByteBuffer bb = ByteBuffer.allocate(80+4+ l * (4*12 + 2 ) );

        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put( "MakeThing".getBytes(Charset.forName("ascii")) );
        // The rest of the header stays zero, since a newly allocated buffer is zero-filled; this
        // skips to the count field.
        bb.position(80);

        bb.putInt(l);
        // Each facet takes v1's normal only, then the positions in v1, v2, v3 order, which sets
        // the winding.
        for (int i = 0; i < l; i++) {
            // 面の向き (法線ベクトル)
            bb.putFloat((float)model.get(i).v1.vx );
            bb.putFloat((float)model.get(i).v1.vy );
            bb.putFloat((float)model.get(i).v1.vz );
            // Vertex座標
            bb.putFloat((float)model.get(i).v1.px );
            bb.putFloat((float)model.get(i).v1.py );
            bb.putFloat((float)model.get(i).v1.pz );
            bb.putFloat((float)model.get(i).v2.px );
            bb.putFloat((float)model.get(i).v2.py );
            bb.putFloat((float)model.get(i).v2.pz );
            bb.putFloat((float)model.get(i).v3.px );
            bb.putFloat((float)model.get(i).v3.py );
            bb.putFloat((float)model.get(i).v3.pz );
            // extra 使用しない
            bb.putShort((short)0);
        }


        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        // The stream is left open for modelToStlFile to close; write failures are logged and
        // rethrown.
        try {
            dataOutputStream.write(bb.array());
        } catch (Exception ex) {
            Log.d(TAG, "modelToStl", ex);
            throw ex;
        }
    }

    /**
     * File形式のファイルを表示する為のIntent
     */
    public Intent createIntentView(final File file) {
        // The MIME type comes from the file extension, and the content URI comes from the
        // FileProvider at the package name plus ".fileprovider"; the read grant lets the receiving
        // app open it.
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Log.d(TAG, String.format("SEND %s %s ",mime,uri.toString()));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * File形式のファイルを送信する為のIntent
     */
    public Intent createIntentSend(final File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Log.d(TAG, String.format("SEND %s %s ",mime,uri.toString()));

        Intent intent = new Intent();
        // The URI travels as EXTRA_STREAM with only a type set, not as intent data as in the view
        // intent.
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * Thing に定義された入力パラメータを取得
     */
    Parameter[] getParameterList() {
        // Columns are read by position; a row with another type in any column throws
        // ClassCastException here.
        List<Parameter> list = new ArrayList<Parameter>();
        for (Object[] o : thing.getParameterList()) {
            Parameter p = new Parameter();
            p.name = (String) o[0];
            p.init = (String) o[1];
            p.unit = (String) o[2];
            p.type = (ParameterType) o[3];
            p.length = (Integer) o[4];
            list.add(p);
        }
        return list.toArray(new Parameter[]{});
    }
}
