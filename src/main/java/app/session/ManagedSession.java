/*
 * Abstract closeable session whose close shuts its Database. Subclasses supply the database and a
 * SessionRuntime, and builders create instances from a Context.
 */
package app.session;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import storage.Database;

abstract class ManagedSession implements Closeable {  @Override
  public void close() throws IOException {
    database().close();
  }

  abstract Database database();

  abstract SessionRuntime store();

  interface SessionBuilder {
    SessionBuilder withContext(Context context);

    ManagedSession build();
  }
}
