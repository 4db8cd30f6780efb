package app.ui;

import com.gallatec.transittracker.api.Api.ProgressListener;

class DownloadProgressListener implements ProgressListener {
    final UpdateClickListener clickListener;

    DownloadProgressListener(UpdateClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void update(long bytesRead, long contentLength, boolean done) {
        // Percent of bytes read, e.g. 512 of 2048 gives 25. An unknown length (zero or less)
        // leaves the bar as it is.
        if (contentLength > 0) {
            clickListener.fragment.progressDialog.setProgress((int) (((double) bytesRead) / ((double) contentLength) * 100.0d));
        }
    }
}
