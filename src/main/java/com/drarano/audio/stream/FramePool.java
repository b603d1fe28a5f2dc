/*
 * Recycles a fixed set of audio frame buffers between a producer and a consumer through two fair,
 * bounded queues: one holds free frames and the other holds filled frames. A producer acquires a
 * free frame, fills it and submits it. The consumer takes a filled frame, uses it and releases it
 * back to the free queue. All frames are allocated up front in the constructor.
 */
package com.drarano.audio.stream;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FramePool {

	private ArrayBlockingQueue<AudioFrame> filledFrames;
	public ArrayBlockingQueue<AudioFrame> freeFrames;

	/**
	 * The no-argument constructor uses this default of 5 frames, each 20480 bytes.
	 */
	private int capacity = 5;

	public FramePool() {
		freeFrames = new ArrayBlockingQueue<AudioFrame>(capacity, true);
		filledFrames = new ArrayBlockingQueue<AudioFrame>(capacity, true);
		for (int i = 0; i < capacity; i++) {
			freeFrames.add(new AudioFrame(ByteBuffer.allocate(20480)));
		}
	}

	public FramePool(int cnt, int size) {
		capacity = cnt;
		freeFrames = new ArrayBlockingQueue<AudioFrame>(capacity, true);
		filledFrames = new ArrayBlockingQueue<AudioFrame>(capacity, true);
		for (int i = 0; i < capacity; i++) {
			freeFrames.add(new AudioFrame(ByteBuffer.allocate(size)));
		}
	}

	public boolean release(AudioFrame frame) {
		frame.clearBuffer();
		boolean flag = false;
		try {
			// add throws when the queue is full, and the catch turns that into a false result.
			flag = freeFrames.add(frame);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	public boolean submit(AudioFrame frame) {
		boolean flag = false;
		try {
			flag = filledFrames.add(frame);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	public AudioFrame acquire() {
		AudioFrame frame = null;
		try {
			// This waits only 5 ns, so it returns null almost at once when no frame is free. take,
			// by contrast, waits up to 5 seconds.
			frame = freeFrames.poll(5, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return frame;
	}

	/**
	 * 以阻塞模式获取数据
	 */
	public synchronized AudioFrame take() {
		AudioFrame frame = null;
		try {
			frame = filledFrames.poll(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return frame;

	}
}
