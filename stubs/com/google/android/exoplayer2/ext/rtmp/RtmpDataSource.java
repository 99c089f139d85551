/*
 * Stand-in for ExoPlayer's RTMP extension (extension-rtmp), which no registry here serves at a
 * version this build can use. It is not an RTMP client: opening any rtmp:// source fails with an
 * IOException, so the player takes its own error path.
 */
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class RtmpDataSource extends BaseDataSource {

    public static final class Factory implements DataSource.Factory {
        @Override
        public RtmpDataSource createDataSource() {
            return new RtmpDataSource();
        }
    }

    public RtmpDataSource() {
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new IOException("RTMP is not available in this build: " + dataSpec.uri);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("RTMP is not available in this build");
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public void close() {
    }
}
