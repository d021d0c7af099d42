/*
 * Hands out fixed 1024-byte storage blocks through a CacheFileAlloc, which does the allocating,
 * reacquiring, releasing and cleanup. Each CreateBuffer strategy decides whether a block becomes a
 * heap buffer of its element type or a typed view over a memory-mapped buffer, and how many items
 * still fit in the current block. Callers allocate an AllocBlock with allocNewBlock and must fetch
 * its buffer through getBlock, which returns the held buffer or asks the cache file to bring it
 * back.
 */
package com.lanronia.sqlengine.framework;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

// Storage allocation block.
// It converts buffers out to behave like typed allocations.
public final class StorageAlloc {

  /**
   * Strategy for one element type, passed into every allocation and fetch so the cache file can
   * build the matching buffer.
   */
  public interface CreateBuffer {

    Buffer createBuffer (int intSize);

    Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer);

    /**
     * Returns how many items still fit in the block the next item lands in, given the count
     * already used; an exact multiple of the per-block capacity yields the full capacity, never
     * zero.
     */
    int openItems (int usedItems);
  }

  /**
   * Node of a doubly linked block chain; a null buffer makes getBlock go to the cache file to
   * reacquire the block.
   */
  protected static final class AllocBlock {
    protected int blockId = 0;
    protected Buffer buffer;
    protected AllocBlock next = null;
    protected AllocBlock prev = null;
  }

  private static final class CreateByteBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return ByteBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      // Bytes need no typed view, so the mapped buffer itself is returned.
      return mapBuffer;
    }

    @Override
    public int openItems (int usedItems) {
      // Each byte is one item, so with 1024 per block, 1500 used gives 1500 % 1024 = 476 and 1024
      // - 476 = 548 open.
      return BLOCK_SIZE - (usedItems % BLOCK_SIZE);
    }
  }

  private static final class CreateCharBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return CharBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      return mapBuffer.asCharBuffer ();
    }

    @Override
    public int openItems (int usedItems) {
      return (BLOCK_SIZE / 2) - (usedItems % (BLOCK_SIZE / 2));
    }
  }

  private static final class CreateIntBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return IntBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      return mapBuffer.asIntBuffer ();
    }

    @Override
    public int openItems (int usedItems) {
      // Ints take 4 bytes, so 256 fit per block; 300 used leaves 256 - 44 = 212 open.
      return (BLOCK_SIZE / 4) - (usedItems % (BLOCK_SIZE / 4));
    }
  }

  private static final class CreateLongBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return LongBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      return mapBuffer.asLongBuffer ();
    }

    @Override
    public int openItems (int usedItems) {
      return (BLOCK_SIZE / 8) - (usedItems % (BLOCK_SIZE / 8));
    }
  }

  private static final class CreateTimestampBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return LongBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      return mapBuffer.asLongBuffer ();
    }

    @Override
    public int openItems (int usedItems) {
      // Each item is counted as 16 bytes, giving 64 per block; 64 used gives the full 64 again.
      return (BLOCK_SIZE / 16) - (usedItems % (BLOCK_SIZE / 16));
    }
  }

  private static final class CreateDoubleBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return DoubleBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      return mapBuffer.asDoubleBuffer ();
    }

    @Override
    public int openItems (int usedItems) {
      return (BLOCK_SIZE / 8) - (usedItems % (BLOCK_SIZE / 8));
    }
  }

  private static final class CreateFloatBuffer implements CreateBuffer {
    @Override
    public Buffer createBuffer (int intSize) {
      return FloatBuffer.allocate (intSize);
    }

    @Override
    public Buffer createBufferFromMemMap (MappedByteBuffer mapBuffer) {
      return mapBuffer.asFloatBuffer ();
    }

    @Override
    public int openItems (int usedItems) {
      return (BLOCK_SIZE / 4) - (usedItems % (BLOCK_SIZE / 4));
    }
  }

  // We don't expose what we can actually do and don't maintain any NIO guarantees.
  // thus we NEED to see a getBlock before accessing the buffer.
  public static final CreateByteBuffer BYTE_BUFFER = new CreateByteBuffer ();
  public static final CreateCharBuffer CHAR_BUFFER = new CreateCharBuffer ();
  public static final CreateIntBuffer INT_BUFFER = new CreateIntBuffer ();
  public static final CreateLongBuffer LONG_BUFFER = new CreateLongBuffer ();
  public static final CreateDoubleBuffer DOUBLE_BUFFER = new CreateDoubleBuffer ();
  public static final CreateFloatBuffer FLOAT_BUFFER = new CreateFloatBuffer ();
  public static final CreateTimestampBuffer TIMESTAMP_BUFFER = new CreateTimestampBuffer ();

  /**
   * Block size in bytes; the openItems methods divide it by each type's width, and every
   * allocation and reacquire passes it to the cache file.
   */
  public static final int BLOCK_SIZE = 1024;

  private CacheFileAlloc cacheFile;

  public StorageAlloc(int heapCblockCount) {
    cacheFile = new CacheFileAlloc (heapCblockCount);
  }

  public void cleanup () {
    cacheFile.cleanup ();
  }

  public void allocNewBlock (AllocBlock allocBlock, CreateBuffer pMaker) {
    cacheFile.allocNewBlock (allocBlock, BLOCK_SIZE, pMaker);
  }

  /**
   * Returns the buffer still held by the block when there is one, skipping the cache file.
   */
  public Buffer getBlock (AllocBlock allocBlock, CreateBuffer pMaker) {
    if (allocBlock.buffer != null) {
      return allocBlock.buffer;
    }
    return cacheFile.reacquireBlock (allocBlock, BLOCK_SIZE, pMaker);
  }

  void releaseAllocEntry (AllocBlock allocBlock) {
    cacheFile.releaseAllocEntry (allocBlock);
  }

  void clear () {
    cacheFile.clear ();
  }

  public void startUsingCacheFile () {
    cacheFile.startUsingCacheFile ();
  }
}
