package com.drateria.sdk.fourf.camera;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Pairs images from an {@link ImageReader} with the capture metadata that produced them,
 * matching on the sensor timestamp. Matched pairs are passed to the
 * {@link TaggedImageProcessingCallback}; metadata without a matching image is passed to the
 * {@link ImageMetadataDisposalCallback}, and images without matching metadata are discarded.
 */
public class ImageTaggingQueue<AdditionalMetadata> {

  private static final String LOGTAG = "ImageTaggingQueue";

  /**
   * Metadata is kept in arrival order and at most one image is held, in head_image. Matching
   * relies on both streams arriving in increasing timestamp order.
   */
  private Queue<Capture_Purpose_tuple> metadata_queue = new LinkedList<>();
  Image head_image = null;

  private class Capture_Purpose_tuple {
    public CaptureResult captureResult;
    public CaptureRequest captureRequest;
    public AdditionalMetadata metadata;

    Capture_Purpose_tuple(CaptureResult captureResult,
                          CaptureRequest captureRequest,
                          AdditionalMetadata metadata) {
      this.captureResult = captureResult;
      this.captureRequest = captureRequest;
      this.metadata = metadata;
    }
  }

  public static class ImageMetadataDisposalCallback<AdditionalMetadata> {
    public void dispose(CaptureResult captureResult,
                                     CaptureRequest captureRequest,
                                     AdditionalMetadata metadata) {}
  }

  public static class TaggedImageProcessingCallback<AdditionalMetadata> {
    public void process(Image image,
                                     CaptureResult captureResult,
                                     CaptureRequest captureRequest,
                                     AdditionalMetadata metadata) {}
  }

  ImageReader internalImageReader;

  /**
   * The default callbacks do nothing, so unmatched pairs are just dropped and closed.
   */
  ImageMetadataDisposalCallback metadataDisposal = new ImageMetadataDisposalCallback();
  TaggedImageProcessingCallback imageProcessingCallback = new TaggedImageProcessingCallback();

  public void setMetadataDisposal(ImageMetadataDisposalCallback metadataDisposal) {
    this.metadataDisposal = metadataDisposal;
  }

  public void setImageProcessingCallback(TaggedImageProcessingCallback imageProcessingCallback) {
    this.imageProcessingCallback = imageProcessingCallback;
  }

  /* If the oldest image is older than the oldest metadata, then try to cancel the metadata. */
  private void trimFailedSubmissions() {
    // Metadata older than the held image can never match, since its image was already skipped, so
    // it is disposed.
    while (! metadata_queue.isEmpty() && head_image != null
        && metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) < head_image.getTimestamp()) {
      Capture_Purpose_tuple metadata = metadata_queue.remove();
      metadataDisposal.dispose(
          metadata.captureResult,
          metadata.captureRequest,
          metadata.metadata);
    }

    // Metadata newer than the image means the image has no metadata; the image is closed. Pulling
    // the next image may expose more stale metadata.
    if (! metadata_queue.isEmpty()
        && head_image != null
        && metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) > head_image.getTimestamp()) {
      // Mismatched metadata, try to discard image
      head_image.close();
      head_image = null;
      Log.w(LOGTAG, "Discarding image");
      // Started out with canceled metadata, could have more canceled metadata behind.
      unpackImageReaderQueue();
    }
  }

  // If there is a match, call imageProcessingCallback.
  private void deployIfAvailable() {
    if (! metadata_queue.isEmpty() && head_image != null
        && metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) == head_image.getTimestamp()) {
      Capture_Purpose_tuple metadata = metadata_queue.poll();
      // The image is closed right after process returns, so the callback must not keep it.
      // Callbacks run while this queue's lock is held.
      imageProcessingCallback.process(head_image,
          metadata.captureResult, metadata.captureRequest, metadata.metadata);
      head_image.close();
      head_image = null;
      // Look for another image on the internal image reader queue
      unpackImageReaderQueue();
    }
  }

  public synchronized void addMetadata(CaptureResult captureResult,
                                       CaptureRequest captureRequest,
                             AdditionalMetadata metadata) {
    Capture_Purpose_tuple capture_purpose_tuple = new Capture_Purpose_tuple(
        captureResult, captureRequest, metadata
    );

    metadata_queue.add(capture_purpose_tuple);
    trimFailedSubmissions();
    deployIfAvailable();
  }

  private void addImage(Image image) {
    // unpackImageReaderQueue calls this only when head_image is null.
    if (head_image != null)
      throw new IllegalStateException("Only one image can be enqueued at a time.");
    head_image = image;
    trimFailedSubmissions();
    deployIfAvailable();
  }

  // the handler we are using for process any internal image reader contents
  private final ImageReader.OnImageAvailableListener onPreviewImageAvailableListener
      = new ImageReader.OnImageAvailableListener() {
    @Override
    public synchronized void onImageAvailable(ImageReader imageReader) {
      unpackImageReaderQueue();
    }
  };

  private boolean canAddImage() {
    return (head_image == null);
  }

  /**
   * Draining stops when an image is held or the reader returns null. addImage may re-enter this
   * through deployIfAvailable; the lock is reentrant, and head_image is null again by then.
   */
  private synchronized void unpackImageReaderQueue() {
    while (canAddImage()) {
      Image image = internalImageReader.acquireNextImage();
      if (image == null) break;
      addImage(image);
    }
  }

  /**
   * Wraps the given image reader and installs this queue as its image-available listener.
   */
  ImageTaggingQueue(ImageReader imageReader, Handler imageReaderHandler) {
    // set the normal image reader members
    internalImageReader = imageReader;
    internalImageReader.setOnImageAvailableListener(
        onPreviewImageAvailableListener,
        imageReaderHandler
    );
  }

  // Common methods
  public final synchronized Surface getSurface() { return internalImageReader.getSurface(); }
  public final synchronized void close() { internalImageReader.close(); }

}
