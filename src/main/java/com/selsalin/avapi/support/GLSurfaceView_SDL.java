/*
 * Hosts a surface on which one render thread runs a renderer's whole session. The first
 * surfaceChanged after setRenderer starts a thread that sets up EGL on the default display with
 * one config that has a 16-bit depth buffer, creates a context and a window surface on the holder,
 * and makes them current. It then gives the renderer its EGL handles and calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame once each, in that order. When onDrawFrame returns, the handles
 * are cleared and the EGL objects are torn down. mRenderThread is what stops a second thread from
 * starting, and surfaceDestroyed clears it so a later surface change can start a new session.
 */
package com.selsalin.avapi.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface of the video player. Once the surface exists, a render thread sets up EGL and hands the
 * surface to the renderer: created, changed, then one draw, which runs the native player session.
 */
public class GLSurfaceView_SDL extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Holds the EGL display and surface only while the render thread's session runs, so
	 * SwapBuffers can present frames from inside onDrawFrame.
	 */
	public static abstract class Renderer {
		private EGL10 mEgl;
		private EGLDisplay mDisplay;
		private EGLSurface mSurface;

		public abstract void onSurfaceCreated(GL10 gl, EGLConfig config);
		public abstract void onSurfaceChanged(GL10 gl, int width, int height);
		public abstract void onDrawFrame(GL10 gl);

		/**
		 * Returns false without calling EGL when no session is live: before the render thread
		 * fills mEgl and after it clears it.
		 */
		public boolean SwapBuffers() {
			return mEgl != null && mEgl.eglSwapBuffers(mDisplay, mSurface);
		}
	}

	private Renderer mRenderer;
	private Thread mRenderThread;

	public GLSurfaceView_SDL(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public GLSurfaceView_SDL(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
		// With no renderer there is nothing to run. With a thread already started, a size change
		// of the same surface does not start a second session.
		if (mRenderer == null || mRenderThread != null) {
			return;
		}
		// Captured now so the thread keeps the renderer it started with, even if setRenderer is
		// called again.
		final Renderer renderer = mRenderer;
		mRenderThread = new Thread(new Runnable() {
			public void run() {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				egl.eglInitialize(display, new int[2]);
				EGLConfig[] configs = new EGLConfig[1];
				// Asks for at most one config with a 16-bit depth buffer, and configs[0] is used
				// for both the context and the surface.
				egl.eglChooseConfig(display, new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE }, configs, 1, new int[1]);
				EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
				EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], holder, null);
				egl.eglMakeCurrent(display, surface, surface, context);
				// The handles are published before the callbacks so that SwapBuffers already works
				// inside them.
				renderer.mEgl = egl;
				renderer.mDisplay = display;
				renderer.mSurface = surface;
				GL10 gl = (GL10) context.getGL();
				renderer.onSurfaceCreated(gl, configs[0]);
				renderer.onSurfaceChanged(gl, width, height);
				// Runs once and holds this thread for the whole session; teardown starts only when
				// it returns.
				renderer.onDrawFrame(gl);
				// Cleared before teardown, so any SwapBuffers from then on returns false instead
				// of reaching a destroyed surface.
				renderer.mEgl = null;
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				egl.eglDestroyContext(display, context);
				egl.eglTerminate(display);
			}
		}, "SDLRender");
		mRenderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the handle lets the next surfaceChanged start a new session; it does not stop a
		// thread that is still running.
		mRenderThread = null;
	}
}
