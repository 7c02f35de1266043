/*
 * Presents an AssetStore entry as a libGDX FileHandle so loaders that take a FileHandle read bytes
 * from memory. Path, name, parent, child, existence, size, listing and reading all go to
 * AssetStore through the slash-separated relative path rel. The java.io.File given to super exists
 * only to satisfy the constructor. Memory mapping is refused, and lastModified is always 0.
 */
package com.renrarel.client.assets;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * {@link FileHandle} virtual sobre {@link AssetStore}: os bytes vêm da
 * memória, não de {@code java.io.File}.
 */
public class MemoryFileHandle extends FileHandle {

    private final String rel;

    MemoryFileHandle(String rel) {
        // FileHandle exige um File; rel vazio vira ".".
        super(new File(rel.isEmpty() ? "." : rel), Files.FileType.Internal);
        this.rel = rel;
    }

    @Override public String path() {
        return rel;
    }

    @Override public String name() {
        int i = rel.lastIndexOf('/');
        return i < 0 ? rel : rel.substring(i + 1);
    }

    @Override public String toString() {
        return rel;
    }

    @Override
    public FileHandle child(String name) {
        // An empty rel is the root, so the child path gets no leading slash; the handle is
        // whatever AssetStore.file returns.
        return AssetStore.file(rel.isEmpty() ? name : rel + "/" + name);
    }

    @Override
    public FileHandle parent() {
        int i = rel.lastIndexOf('/');
        // Example: "ui/a.png" gives "ui", "a.png" gives the root "", and the root's parent is
        // again "".
        return new MemoryFileHandle(i < 0 ? "" : rel.substring(0, i));
    }

    @Override
    public FileHandle sibling(String name) {
        return parent().child(name);
    }

    @Override
    public boolean exists() {
        return AssetStore.has(rel) || AssetStore.isDir(rel);
    }

    @Override
    public boolean isDirectory() {
        // A path AssetStore holds as a file is never reported as a directory, even if it also has
        // children.
        return AssetStore.isDir(rel) && !AssetStore.has(rel);
    }

    @Override
    public long length() {
        return AssetStore.length(rel);
    }

    @Override
    public InputStream read() {
        try {
            return AssetStore.open(rel);
        } catch (Exception e) {
            throw new GdxRuntimeException("Arquivo do jogo não encontrado na memória: " + rel, e);
        }
    }

    @Override
    public byte[] readBytes() {
        // Presizes the buffer to the stored length, at least 32 bytes; the loop ends when read
        // returns -1.
        try (InputStream in = read(); ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32L, length()))) {
            byte[] buf = new byte[65536];
            for (int r; (r = in.read(buf)) > 0; ) {
                out.write(buf, 0, r);
            }
            return out.toByteArray();
        } catch (GdxRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new GdxRuntimeException("Erro lendo " + rel, e);
        }
    }

    @Override
    public ByteBuffer map(FileChannel.MapMode mode) {
        throw new GdxRuntimeException("Arquivo em memória não pode ser mapeado: " + rel);
    }

    @Override
    public FileHandle[] list() {
        List<String> kids = AssetStore.children(rel);
        FileHandle[] out = new FileHandle[kids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new MemoryFileHandle(kids.get(i));
        }
        return out;
    }

    @Override
    public long lastModified() {
        return 0L;
    }
}
