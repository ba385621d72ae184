package au.com.lorsaro.droidset;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import tree.AppState;

/** What the tests share: the app's tasks run on real pool threads, su's record file and a new process's AppState. */
final class TestSupport {
  private TestSupport() {
  }

  /** Waits for the task pool to empty and runs what the tasks posted, until both are quiet. */
  static void runTasks() {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int quiet = 0; quiet < 3; ) {
      long deadline = System.currentTimeMillis() + 10_000;
      while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline) {
        sleep();
      }
      boolean posted = !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      quiet = posted || pool.getActiveCount() > 0 ? 0 : quiet + 1;
      sleep();
    }
  }

  /** What the app asked the device's su to do (stubs/su's record), one command a line. */
  static String suRecord() {
    try {
      Path record = Paths.get(System.getenv("SU_RECORD"));
      return Files.exists(record) ? new String(Files.readAllBytes(record), StandardCharsets.UTF_8) : "";
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  static void clearSuRecord() {
    try {
      Files.deleteIfExists(Paths.get(System.getenv("SU_RECORD")));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Sets AppState's fields to the values a new process starts with, read off a fresh copy of the class. */
  static void newProcess() {
    try (InputStream in = AppState.class.getResourceAsStream("AppState.class")) {
      byte[] bytes = in.readAllBytes();
      Class<?> initial = new ClassLoader(AppState.class.getClassLoader()) {
        Class<?> define() {
          return defineClass(AppState.class.getName(), bytes, 0, bytes.length);
        }
      }.define();
      for (Field field : AppState.class.getFields()) {
        if (!Modifier.isFinal(field.getModifiers())) {
          field.set(null, initial.getField(field.getName()).get(null));
        }
      }
    } catch (IOException | ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void sleep() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
