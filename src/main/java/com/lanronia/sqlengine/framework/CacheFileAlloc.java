/*
 * Manages the storage behind fixed-size blocks. Each block gets a numeric id that doubles as its
 * slot index in the cache file, and its buffer starts on the heap, appended to a doubly linked
 * list kept oldest first. Until startUsingCacheFile creates the file, blocks only pile up on the
 * heap. After that, each allocation evicts the oldest heap blocks past the limit by copying them
 * into their mapped slots and dropping the heap buffer. reacquireBlock maps a slot again on
 * demand, releaseAllocEntry hands the id back for reuse, and cleanup closes the channel and
 * deletes the file.
 */
package com.lanronia.sqlengine.framework;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;

import com.lanronia.sqlengine.framework.StorageAlloc.AllocBlock;
import com.lanronia.sqlengine.framework.StorageAlloc.CreateBuffer;

// Keeps at most heapCblockCount block buffers on the heap once the cache file is in use; the
// others live in a temp cache file, each block at the slot given by its blockId.
public final class CacheFileAlloc {

  private static final String TEMP_FILE_PREFIX = "sqlengine-cblock-";

  /**
   * Upper bound on heapBlocks that moveOldestToFile enforces; zero sends every block to the file
   * as soon as it is allocated, provided the file exists.
   */
  private final int heapCblockCount;
  /**
   * Number of blocks currently on the linked list; link and unlink keep it in step with the list.
   */
  private int heapBlocks = 0;
  private int nextBlockId = 0;
  /**
   * Released ids, reused last in, first out through push and pop, so a new block takes the most
   * recently freed slot before nextBlockId grows the file.
   */
  private final ArrayDeque<Integer> freeBlockIds = new ArrayDeque<Integer> ();
  // Heap blocks, oldest first, linked through AllocBlock.next and prev.
  private AllocBlock oldest = null;
  private AllocBlock newest = null;
  private File file = null;
  private FileChannel channel = null;

  CacheFileAlloc (int heapCblockCount) {
    this.heapCblockCount = heapCblockCount;
  }

  void allocNewBlock (AllocBlock allocBlock, int blockSize, CreateBuffer pMaker) {
    // Reusing an id means reusing the file slot at offset blockId * blockSize, so the file does
    // not grow while released slots remain.
    allocBlock.blockId = freeBlockIds.isEmpty () ? nextBlockId++ : freeBlockIds.pop ();
    // The heap buffer holds as many elements as a blockSize slot of the cache file.
    allocBlock.buffer = pMaker.createBuffer (blockSize / bytesPerElement (pMaker.createBuffer (0)));
    link (allocBlock);
    // Linking first counts the new block, so with an open file and a full heap the oldest block
    // goes to the file at once; when heapCblockCount is zero, that block is this one.
    moveOldestToFile (blockSize);
  }

  Buffer reacquireBlock (AllocBlock allocBlock, int blockSize, CreateBuffer pMaker) {
    // Maps the block's slot afresh on each call; the buffer pMaker builds from that mapping
    // becomes both the block's buffer and the return value.
    allocBlock.buffer = pMaker.createBufferFromMemMap (map (allocBlock, blockSize));
    return allocBlock.buffer;
  }

  void releaseAllocEntry (AllocBlock allocBlock) {
    // A block is on the heap list only if it has a predecessor or is the head; blocks already
    // moved to the file were unlinked, so they skip unlink and heapBlocks stays correct.
    if (allocBlock.prev != null || oldest == allocBlock) {
      unlink (allocBlock);
    }
    allocBlock.buffer = null;
    // The id goes back for reuse whether the block was on the heap or in the file.
    freeBlockIds.push (allocBlock.blockId);
  }

  void clear () {
    // Unlinking from the head empties the list and brings heapBlocks back to zero; the id counters
    // reset so numbering restarts at slot zero.
    while (oldest != null) {
      unlink (oldest);
    }
    freeBlockIds.clear ();
    nextBlockId = 0;
  }

  void startUsingCacheFile () {
    try {
      // createTempFile picks a unique name under java.io.tmpdir with the shared prefix, which is
      // how cleanUpTempFiles finds leftovers.
      file = File.createTempFile (TEMP_FILE_PREFIX, ".tmp");
      channel = FileChannel.open (file.toPath (), StandardOpenOption.READ, StandardOpenOption.WRITE);
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
    // Blocks allocated before the file existed were never limited, so the ones past
    // heapCblockCount move out now, using the standard block size for their slot offsets.
    moveOldestToFile (StorageAlloc.BLOCK_SIZE);
  }

  void cleanup () {
    // Without a started cache file there is nothing to close, so repeated or early calls do
    // nothing.
    if (file == null) {
      return;
    }
    try {
      channel.close ();
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
    file.delete ();
    // Clearing file also stops moveOldestToFile from moving blocks afterwards.
    file = null;
  }

  public static void cleanUpTempFiles () {
    // listFiles returns null when the directory cannot be listed, which the loop guard handles.
    File[] files = new File (System.getProperty ("java.io.tmpdir")).listFiles ((dir, name) -> name.startsWith (TEMP_FILE_PREFIX));
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete ();
    }
  }

  private void moveOldestToFile (int blockSize) {
    // Evicts from the oldest end until at most heapCblockCount blocks remain; does nothing while
    // no cache file is open.
    while (file != null && heapBlocks > heapCblockCount) {
      AllocBlock block = oldest;
      unlink (block);
      MappedByteBuffer slot = map (block, blockSize);
      // clear sets position to zero and limit to capacity, so put copies the whole buffer whatever
      // position the caller left it at.
      Buffer buffer = block.buffer.clear ();
      // Typed views of the mapping copy elements in the mapping's byte order; anything that is not
      // a byte, char, int, float or double buffer is taken to be a LongBuffer.
      if (buffer instanceof ByteBuffer) {
        slot.put ((ByteBuffer) buffer);
      } else if (buffer instanceof CharBuffer) {
        slot.asCharBuffer ().put ((CharBuffer) buffer);
      } else if (buffer instanceof IntBuffer) {
        slot.asIntBuffer ().put ((IntBuffer) buffer);
      } else if (buffer instanceof FloatBuffer) {
        slot.asFloatBuffer ().put ((FloatBuffer) buffer);
      } else if (buffer instanceof DoubleBuffer) {
        slot.asDoubleBuffer ().put ((DoubleBuffer) buffer);
      } else {
        slot.asLongBuffer ().put ((LongBuffer) buffer);
      }
      // With the heap buffer gone, the slot holds the block's contents until reacquireBlock maps
      // it again.
      block.buffer = null;
    }
  }

  private MappedByteBuffer map (AllocBlock allocBlock, int blockSize) {
    try {
      // Example: blockId 3 with a 1024-byte block maps bytes 3072 to 4095. The long cast keeps the
      // product from overflowing int, and mapping past the end grows the file.
      return channel.map (FileChannel.MapMode.READ_WRITE, (long) allocBlock.blockId * blockSize, blockSize);
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
  }

  private void link (AllocBlock allocBlock) {
    // Appends at the newest end, so eviction order is allocation order; reacquireBlock does not
    // relink a block.
    allocBlock.prev = newest;
    allocBlock.next = null;
    if (newest == null) {
      oldest = allocBlock;
    } else {
      newest.next = allocBlock;
    }
    newest = allocBlock;
    heapBlocks++;
  }

  private void unlink (AllocBlock allocBlock) {
    // A null prev means the block is the head, and a null next that it is the tail. Both links are
    // cleared afterwards so releaseAllocEntry can later tell that the block is off the list.
    if (allocBlock.prev == null) {
      oldest = allocBlock.next;
    } else {
      allocBlock.prev.next = allocBlock.next;
    }
    if (allocBlock.next == null) {
      newest = allocBlock.prev;
    } else {
      allocBlock.next.prev = allocBlock.prev;
    }
    allocBlock.next = null;
    allocBlock.prev = null;
    heapBlocks--;
  }

  /**
   * Called with a zero-capacity buffer from the maker just to learn the element type; any type
   * other than byte, char, int or float counts as eight bytes.
   */
  private static int bytesPerElement (Buffer buffer) {
    if (buffer instanceof ByteBuffer) {
      return 1;
    }
    if (buffer instanceof CharBuffer) {
      return 2;
    }
    return buffer instanceof IntBuffer || buffer instanceof FloatBuffer ? 4 : 8;
  }
}
