package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for two things the device's ContentResolver does and Robolectric's does not: a query
 * reaches a registered provider in the Bundle form (the only one a DocumentsProvider such as
 * FolderDocumentsProvider answers), and getPersistedUriPermissions() is a copy, so a caller may
 * take or release grants while it walks the list. The rest is Robolectric's.
 */
@Implements(ContentResolver.class)
public class ShadowHostContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(uri);
        if (provider == null) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        }
        // The provider's cursor is returned as it is, whereas the device's resolver wraps it in
        // its own cursor, which releases the provider on close.
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder),
                cancellationSignal);
    }

    @Implementation
    @Override
    protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
