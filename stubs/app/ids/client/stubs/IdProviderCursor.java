/*
 * Stand-in for the answer of the device's ID content provider: a one-row cursor
 * holding the id, flag and timestamp it was given, in columns named as
 * IdRepository names them.
 */
package app.ids.client.stubs;

import android.database.CursorIndexOutOfBoundsException;

import org.robolectric.fakes.BaseCursor;

import java.util.Arrays;

import app.ids.client.IdRepository;

public class IdProviderCursor extends BaseCursor {

    private final String[] columns = {IdRepository.decode(new char[]{}, ""), IdRepository.decode(new char[]{}, ""), IdRepository.decode(new char[]{}, "")};
    private final Object[] row;
    private int position = -1;
    private boolean closed;

    public IdProviderCursor(String id, int flag, long timestamp) {
        this.row = new Object[]{id, flag, timestamp};
    }

    @Override
    public boolean moveToFirst() {
        position = 0;
        return true;
    }

    @Override
    public int getColumnIndex(String columnName) {
        return Arrays.asList(columns).indexOf(columnName);
    }

    @Override
    public String getString(int column) {
        if (position != 0) {
            // Reads before moveToFirst throw here, as a real cursor positioned at -1 does.
            throw new CursorIndexOutOfBoundsException(position, 1);
        }
        return String.valueOf(row[column]);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        return Long.parseLong(getString(column));
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
