/*
 * Pools reusable Bitmaps in one queue per exact width and height, and keeps a separate pool of
 * scratch byte arrays, with up to 100 items per queue. Dequeue calls take an item from a pool, and
 * enqueue calls hand it back.
 */
package com.pridalia.vto.opengl;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RDBitmapCache implements DisplayImageOptions.BitmapCache {

	private HashMap<String, ArrayBlockingQueue<Bitmap>> mapQueues;
	private ArrayBlockingQueue<byte[]> storageQueue;

	RDBitmapCache() {
		mapQueues = new HashMap<String, ArrayBlockingQueue<Bitmap>>(10);
		storageQueue = new ArrayBlockingQueue<byte[]>(100);
	}

	private synchronized ArrayBlockingQueue<Bitmap> getQueueForSize(int w, int h) {
		// The key is, for example, "256x128", so only bitmaps with identical dimensions share a
		// queue. The method is synchronized so that two threads never create separate queues for
		// the same size.
		String key = "" + w + "x" + h;
		ArrayBlockingQueue<Bitmap> queue = mapQueues.get(key);
		if (queue == null) {
			queue = new ArrayBlockingQueue<Bitmap>(100);
			mapQueues.put(key, queue);
		}
		return queue;
	}

	@Override
	public Bitmap dequeBitmap(int w, int h) {
		ArrayBlockingQueue<Bitmap> queue = getQueueForSize(w, h);
		return queue.poll();
	}

	@Override
	public byte[] dequeTempStorage() {
		byte[] mem = storageQueue.poll();
		if (mem == null) {
			// An empty pool yields a fresh 32768-byte array. Arrays handed back are reused
			// whatever their length.
			mem = new byte[1024 * 32];
		}
		return mem;
	}

	@Override
	public void enqueueBitmap(Bitmap bmp) {
		if (bmp != null) {
			try {
				ArrayBlockingQueue<Bitmap> queue = getQueueForSize(
						bmp.getWidth(), bmp.getHeight());
				// If the queue is still full after 100 ms, offer gives up and the bitmap is not
				// pooled.
				queue.offer(bmp, 100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {
			}
		}
	}

	@Override
	public void enqueueTempStorage(byte[] tmpStorage) {
		if (tmpStorage != null) {
			try {
				storageQueue.offer(tmpStorage, 100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {
			}
		}
	}
}
