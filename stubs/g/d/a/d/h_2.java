// Stand-in for the JCamera fork's sensor focus controller, called under its obfuscated name g.d.a.d.h_2.
// It watches the accelerometer between d() (start) and e() (stop): when the device moves and then comes
// to rest while focus is not locked, it tells its listener a() to focus again. b() = focus locked,
// c() = lock, i() = unlock, f() = release, a(ctx) = the shared instance.
package g.d.a.d;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class h_2 implements SensorEventListener {
    /** Told when the view should focus again. */
    public interface a {
        void a();
    }

    private static final float MOVE_THRESHOLD = 1.4f;
    private static h_2 instance;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private a listener;
    private boolean focusLocked;
    private boolean moving;
    private float lastX, lastY, lastZ;
    private boolean hasLast;

    private h_2(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static synchronized h_2 a(Context context) {
        if (instance == null) instance = new h_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public void d() {
        hasLast = false;
        moving = false;
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void e() {
        if (sensorManager != null) sensorManager.unregisterListener(this, sensor);
    }

    public void f() {
        e();
        listener = null;
        synchronized (h_2.class) {
            if (instance == this) instance = null;
        }
    }

    public void h(a listener) {
        this.listener = listener;
    }

    public boolean b() {
        return focusLocked;
    }

    public void c() {
        focusLocked = true;
    }

    public void i() {
        focusLocked = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values == null || event.values.length < 3) return;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (hasLast) {
            float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
            if (delta > MOVE_THRESHOLD) {
                moving = true;
            } else if (moving) {
                moving = false;
                if (!focusLocked && listener != null) listener.a();
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
