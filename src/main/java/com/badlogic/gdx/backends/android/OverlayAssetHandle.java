/*
 * Presents a file stored outside the apk as an internal asset: reads, memory maps, size, timestamp
 * and existence all come from the blob file. Navigation (child, sibling, parent) is computed from
 * the asset path and resolved back through Gdx.files.internal, so the handles it returns are
 * ordinary internal handles rather than overlays.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An Android internal file handle whose contents are read from a separate file (the blob) instead of the apk.
 */
public class OverlayAssetHandle extends AndroidFileHandle {

    /**
     * Backing file for every content and metadata query; the asset path in file is used only for
     * naming and navigation.
     */
    final File blob;

    public OverlayAssetHandle(AssetManager assets, String fileName, File blob) {
        super(assets, fileName, Files.FileType.Internal);
        this.blob = blob;
    }

    @Override
    public InputStream read() {
        try {
            return new FileInputStream(blob);
        }
        catch (IOException e) {
            throw new GdxRuntimeException("Error reading overlay asset " + file + " (" + blob + ")", e);
        }
    }

    @Override
    public ByteBuffer map(FileChannel.MapMode mode) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(blob, "r");
            FileChannel channel = file.getChannel();
            // Maps the whole blob read-only whatever mode is requested; the mapping stays usable
            // after the channel is closed in the finally block.
            final MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, blob.length());
            buf.order(ByteOrder.nativeOrder());
            return buf;
        }
        catch (IOException e) {
            throw new GdxRuntimeException("Error memory mapping overlay asset " + this.file, e);
        }
        finally {
            StreamUtils.closeQuietly(file);
        }
    }

    @Override
    public boolean exists() {
        return blob.exists();
    }

    @Override
    public boolean isDirectory() {
        // Reports a file even when the blob does not exist.
        return false;
    }

    @Override
    public long length() {
        return blob.length();
    }

    @Override
    public long lastModified() {
        return blob.lastModified();
    }

    @Override
    public FileHandle child(String name) {
        // An empty path stands for the root, so the name is used alone instead of being given a
        // leading slash.
        String child = file.getPath().length() == 0 ? name : file.getPath() + "/" + name;
        return Gdx.files.internal(child);
    }

    @Override
    public FileHandle sibling(String name) {
        File parent = this.file.getParentFile();
        // Backslashes become forward slashes; with no parent directory, the name resolves at the
        // internal root.
        String path = parent != null ? parent.getPath().replace('\\', '/') + "/" + name : name;
        return Gdx.files.internal(path);
    }

    @Override
    public FileHandle parent() {
        File parent = this.file.getParentFile();
        String path = parent != null ? parent.getPath().replace('\\', '/') : "";
        return Gdx.files.internal(path);
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor() throws IOException {
        // The descriptor covers the whole blob, starting at offset zero.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(blob, ParcelFileDescriptor.MODE_READ_ONLY), 0, blob.length());
    }

}
