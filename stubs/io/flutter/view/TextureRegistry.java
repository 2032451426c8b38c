// Stand-in for Flutter's engine texture registry, which no registry serves: only the surface
// producer the app calls, and one plain implementation over a real Surface.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
    /**
     * A standalone interface here; the real SurfaceProducer extends TextureEntry, which supplies
     * id() and release(), and it declares more methods.
     */
    interface SurfaceProducer {
        void setSize(int width, int height);

        void scheduleFrame();

        int getWidth();

        int getHeight();

        long id();

        Surface getSurface();

        void release();
    }

    /** Keeps its size, counts scheduled frames and hands out a Surface over a SurfaceTexture. */
    final class PlainSurfaceProducer implements SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(false);
        private final Surface surface = new Surface(texture);
        private int width;
        private int height;
        public int frames;

        public PlainSurfaceProducer(long id) {
            this.id = id;
        }

        @Override
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            texture.setDefaultBufferSize(width, height);
        }

        @Override
        public void scheduleFrame() {
            frames++;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void release() {
            surface.release();
            texture.release();
        }
    }
}
