package app.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

/**
 * A data buffer result that also carries the holder's status.
 */
public class StatusResult extends y5.e_2<Object> implements w5.e_2 {
    private final Status status;

    /**
     * Creates an instance of {@link StatusResult}.
     *
     * @param holder the data holder backing this result
     */
    public StatusResult(DataHolder holder) {
        super(holder);
        // The status code is read from the holder once, here, and is not refreshed afterwards.
        status = new Status(holder.o1());
    }

    @Override // y5.e_2
    protected final Object g(int row, int count) {
        // Each entry is built from its own row and count, so entries are created per request.
        return new a7.k_2(s, row, count);
    }

    @Override // w5.e_2
    public Status getStatus() {
        return status;
    }

    @Override // y5.e_2
    protected final String k() {
        return "path";
    }
}
