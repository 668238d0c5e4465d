package oracle.spatial.util;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * RTree, which is based on its tree nodes organized in memory.
 * Supports one-at-a-time inserts and deletes. Also supports
 * bottoms-up packing. No disk I/O. No sort by Hilbert numbers.
 * Splits nodes by picking the seeds with the greatest normalized separation.
 */

public class RTree implements java.io.Serializable
{
   // the following are attributes of the main RTree
/** Number of dimensions the RTree indexes
  */
   protected int nDimensions;
/** Maximum number of entries allowed in a node
  */
   protected int nodeSize;
/** Minimum number of entries allowed in a node
  */
   protected int minFill;
/** Number of nodes in the RTree
  */
   protected int nodeCount;
/** Number of leaves in the RTree
  */
   protected int leafCount;
/** Total number of entries in the RTree
  */
   protected int entryCount;
/** Number of levels in the RTree
  */
   protected int levels;

/** Minimum bounding hypercube of all extents in RTree
  */
   protected Span[] mbh;
/** Root node of the RTree
  */
   protected TreeNode root;


/** Creates a new RTree which will appear empty to callers
  * @param dimensions number of dimensions of the RTree
  * @param nodeSize maximum number of entries in a node
  * @param minFill minimum number of entries in a node
  */
   public RTree (int dimensions, int nodeSize, int minFill)
   {
      this.nDimensions = dimensions;
      this.nodeSize = nodeSize;
      this.minFill = minFill;

      nodeCount = 0;
      root = new TreeNode();
      levels = 0;       // empty root is leaf at level 0
      entryCount = 0;
      leafCount = 1;

      mbh = new Span[nDimensions];
   }


/** Returns a 2-d array of the minimum bounding hypercube for the RTree
  */
   public double[][] getMBH()
   {
      double[][] mbr = new double [nDimensions][2];
      for (int i = 0; i < nDimensions; i++)
      {
         mbr[i][0] = mbh[i].min;
         mbr[i][1] = mbh[i].max;
      }
      return mbr;
   }

/** Returns the number of data entries in the RTree
  */
   public int getEntryCount()
   {
      return entryCount;
   }


   /** Searches the RTree to find entries whose extents overlap the given MBR.
     * The found data objects will be added in the ArrayList (existing entries are not removed)
     *
     * @param MBR extent used for searching entries
     * @param result ArrayList to store results
     * @return true if any entry was found (found entries are appended to result)
     */
   public boolean search( double[][] MBR, ArrayList result )
   {
      if ( this.entryCount == 0 )
         return false;

      boolean found = false;

      // Depth-first traversal: the first overlapping child is followed directly and its
      // overlapping siblings are pushed for later. levels 0 makes the capacity hint 0, which is
      // harmless.
      Stack s = new Stack();
      // we will store all overlapping subtrees in the next level
      s.ensureCapacity( levels * (nodeSize-1));

      // Rejects queries outside the whole tree's bounding box before any node is visited.
      if ( overlapMBH( MBR, mbh ) == false )
         return false;

      int i, j, nodeLevel;
      s.push( new StackEntry( root, 0 ) );
      while( !s.isEmpty() )
      {
         StackEntry current = (StackEntry)(s.pop());
         boolean isOverlap = true;
         nodeLevel = current.nodeLevel;
         TreeNode node = current.node;
         i = 0;

         // descend to a leaf along the first overlapping child
         while ( nodeLevel != levels )
         {
            isOverlap = false;

            for ( i = 0; i < node.fillCount; i++)
            {
               if ( overlapMBH( MBR, node.spans[i]) == true ) {
                  isOverlap = true;
                  // go search the other subtrees in the next level
                  for ( j  =  i + 1; j < node.fillCount; j++ )
                     if ( this.overlapMBH( MBR, node.spans[j]) == true )
                     {
                        s.push( new StackEntry( (TreeNode) node.ptrs[j], nodeLevel + 1 ) );
                     }

                  // the first overlapping child becomes the current node
                  node = (TreeNode) node.ptrs[i];
                  break;
               }
            } // end of for

            // No child overlaps, so this branch has no matches and the leaf scan is skipped.
            if ( isOverlap  == false )
               break;

            nodeLevel = nodeLevel + 1;
         } // end of while

         // if there are any overlapping entries in the leaf node
         if ( isOverlap )
         {
            for ( i = 0; i < node.fillCount; i++ )
               if ( overlapMBH( MBR, node.spans[i] ) == true )
               {
                  result.add( node.ptrs[i] );
                  found = true;
               }
         }
      }
      return found;
   }

/** Adds a new entry to the RTree
  * @param ptr data object reference to be stored
  * @param MBR extent used for indexing entries
  */
   public void addEntry( double[][] MBR, Object ptr )
   {
      // add by inserting an entry
      Span[] spans = new Span[this.nDimensions];
      for ( int i = 0; i < this.nDimensions; i++ )
         spans[i] = new Span( MBR[i][0], MBR[i][1]);

      insertEntry( spans, ptr, this.levels );

      // increase the entryCount
      this.entryCount = this.entryCount + 1;
   }



/** Removes an entry from the RTree
  * @param ptr entry to be removed
  * @param MBR extent used for indexing entries
  * @return true if the entry was found and removed
  */
   public boolean removeEntry(  double[][] MBR, Object ptr )
   {
      // Same depth-first descent as search, but it also records the path of nodes by level so
      // removal can walk back up to the root.
      Stack s = new Stack();
      s.ensureCapacity( levels * (nodeSize - 1) );

      int nodeLevel = 0;
      int index = 0;
      int i, j;
      boolean found = false;
      boolean isOverlap = false;
      nodeLevel = 0;  // level of current node relative to root

      TreeNode node = null;
      Vector pathStack = new Vector(levels+1);

      if ( this.entryCount == 0 || overlapMBH( MBR, this.mbh ) == false )
         return false;

      s.push( new StackEntry( this.root, nodeLevel ) );
      // find the leaf that contains the current entry
      while ( !s.isEmpty() )
      {
         StackEntry current = (StackEntry)(s.pop());

         isOverlap = true;
         found = false;
         // Vector.add(index, element) inserts rather than replaces, so entries from abandoned
         // branches shift to higher positions; elementAt(nodeLevel-1) still finds the current
         // branch's ancestors, because those were inserted most recently at each lower index.
         pathStack.add( current.nodeLevel, current.node);
         nodeLevel = current.nodeLevel;
         node = current.node;
         i = 0;
         while ( nodeLevel != this.levels )
         {
            isOverlap = false;
            for ( i = 0; i < node.fillCount; i++ )
            {
               if ( overlapMBH( MBR, node.spans[i] ) == true )
               {
                  isOverlap = true;
                  // go search the other subtrees in the next level
                  for ( j = i + 1; j < node.fillCount; j++)
                     if ( overlapMBH( MBR, node.spans[j]) == true )
                        s.push( new StackEntry( (TreeNode) node.ptrs[j], nodeLevel + 1 ) );

                  // the first overlapping child becomes the current node
                  node = (TreeNode) node.ptrs[i];
                  pathStack.add( nodeLevel + 1, node);
                  break;
               }
            }
            if ( isOverlap == false )
               break;

            nodeLevel = nodeLevel + 1;
         } // end of while

         // if there are overlapping entries in the leaf node
         if ( isOverlap == true)
         {
            for ( i = 0; i < node.fillCount; i++)
            {
               // Entries are matched by object identity, not equality, among the leaves whose
               // boxes overlap MBR, so the MBR given must overlap the extent stored for that
               // entry.
               if ( ptr ==  node.ptrs[i] ) {
                  found = true;
                  index = i;
                  break;
               }
            }

            if ( found == true)
               break;
         }
      }  // end of while

      if ( found == false )
         return false;

      this.entryCount = this.entryCount - 1;

      // now delete the record
      s.clear();

      boolean toBeReAdded = true;
      // adjust entry information in the parent entryNode
      TreeNode entryNode;
      while( true )
      {
         // delete entry in the current node
         if ( toBeReAdded ) // if the node has to be deleted
         {
            // fill the hole with the last entry of the node
            if( index != node.fillCount-1)
            {
               node.spans[index] = node.spans[node.fillCount -1];
               node.ptrs[index] = node.ptrs[node.fillCount -1];
            }
            node.fillCount = node.fillCount - 1;

         }

         // Reset here; it is set again only when the child just processed fell below minFill, so
         // on the next pass that child's slot is removed from its parent.
         toBeReAdded = false;

         // read up the parent entry of the current node
         if ( node == this.root )
         {
            break;
         }
         else
         {
            entryNode = (TreeNode) pathStack.elementAt(nodeLevel-1);

            // find the index of the current node
            for ( i = 0; i < entryNode.fillCount; i++)
            {
               if ( entryNode.ptrs[i] == node )
                  break;
            }
            index = i;

            // if the current node to be kept
            if ( node.fillCount >= this.minFill )
            {
               // adjust the MBH for the entry in the parent node
               entryNode.spans[index] = node.bounds();
            }
            else
            {
               // push the node(including its subtree) to be readded to the stack
               s.push( new StackEntry( node, nodeLevel ) );
               toBeReAdded = true;
            }
            node = entryNode;
            nodeLevel = nodeLevel - 1;

         }
      }

      // Reinsertion happens only after the path is fixed, so the tree is consistent while
      // insertEntry runs. Inner-node entries go back at their own level, which keeps the subtree
      // heights uniform; a root split during reinsertion moves every level down by one.
      int levelsBefore = this.levels;
      while ( !s.isEmpty() )
      {
         StackEntry current = (StackEntry)( s.pop() );
         // add back to this node
         for ( i = 0; i < current.node.fillCount; i++)
         {
            insertEntry( current.node.spans[i],  current.node.ptrs[i], current.nodeLevel + this.levels - levelsBefore );
         }

         // a removed leaf node reduces the leaf count
         if ( current.nodeLevel == levelsBefore )
            this.leafCount = this.leafCount - 1;
      }

      // the root MBH changed so recompute it
      this.mbh = this.root.bounds();

	  // adjust the tree to the new tree after removing some entries
	  while ( this.levels != 0 && this.root.fillCount == 1 )
	  {
		  // in case the promoted child is internal, its child will become the 1 child of root
		  this.root = (TreeNode)( this.root.ptrs[0]);	
		  this.levels--;
	  }

      return true;
   }

/** Splits a node into two: the current node and a new node, whose ptr value is returned
  * current node is specified by node, new entry to be inserted is specified by newSpans and ptr
  * @param node node to be split
  * @param newSpans position of new item to be inserted
  * @param ptr value of new item to be inserted
  * @return new node created
  */
   private TreeNode splitNode( TreeNode node, Span[] newSpans, Object ptr )
   {
      TreeNode newNode; // the same as pages for a B tree
      TreeNode node1, node2;

      int i, chosen;
      Span[] newMBH1, newMBH2;   // the same as keys

      Span[] maxLow  = new Span[this.nDimensions];
      Span[] maxHigh = new Span[this.nDimensions];
      int[] entryLowId = new int[2*this.nDimensions];
      int tempIndex;
      double temp;

      for (i = 0; i < this.nDimensions; i++)
      {
         // maxLow starts inverted (min holds the new entry's max, max holds its min) so the first
         // loop tracks the lowest high edge and the highest low edge; entryLowId stays -1 when the
         // new entry itself is the extreme.
         maxLow[i] = new Span( newSpans[i].max, newSpans[i].min);
         maxHigh[i] = new Span( newSpans[i] );
         entryLowId[2*i + 1] = -1;
         entryLowId[2*i] = -1;
      }

      int j;
      // Scans exactly nodeSize entries, so the node must be full; splitNode is only called when
      // fillCount equals nodeSize.
      for ( j = 0; j < this.nodeSize; j++)
      {
         for ( i = 0; i < this.nDimensions; i ++)
         {
            if ( maxLow[i].min > node.spans[j][i].max )
            {
               maxLow[i].min = node.spans[j][i].max;
               entryLowId[2*i] = j;
            }
            if ( maxLow[i].max < node.spans[j][i].min)
            {
               maxLow[i].max = node.spans[j][i].min;
               entryLowId[2*i+1] = j;
            }

            if ( maxHigh[i].min > node.spans[j][i].min )
               maxHigh[i].min = node.spans[j][i].min;
            if ( maxHigh[i].max < node.spans[j][i].max )
               maxHigh[i].max = node.spans[j][i].max;
         }
      }

      // pick 2 entries to be seeds of new nodes
      chosen = 0;
      double separation;
      // Normalized separation: the gap between the lowest high edge and highest low edge divided
      // by the total width. Example: lowest max 2, highest min 8, total span 0..10 gives 6/10 =
      // 0.6. A zero total width divides by zero and yields NaN or infinity.
      separation = ( maxLow[0].max - maxLow[0].min) / ( maxHigh[0].max - maxHigh[0].min );
      for ( i = 1; i < this.nDimensions; i++)
      {
         temp = ( maxLow[i].max - maxLow[i].min ) / ( maxHigh[i].max - maxHigh[i].min );
         if ( temp > separation)
         {
            separation  = temp;
            chosen = i;
         }
      }

      tempIndex = entryLowId[2*chosen];
      j = entryLowId[2*chosen+1];
      // When one entry holds both extremes, the second seed is moved to index j-1 so the two seeds
      // differ; if j was 0 this becomes -1, which picks the new entry as the seed, and if the new
      // entry (-1) holds both, slot 0 is the second seed.
      if ( tempIndex == j )
         j = ( j < 0 ) ? 0 : j - 1;

      node1 = new TreeNode();
      node2 = new TreeNode();

      newMBH1 = new Span[this.nDimensions];
      newMBH2 = new Span[this.nDimensions];

      // Seed index -1 means the new entry (newSpans, ptr) is the seed rather than an existing
      // slot.
      if ( j >=  0 )
      {
         node1.spans[0] = node.spans[j];
         for ( i = 0; i < this.nDimensions; i++)
            newMBH1[i] = new Span( node.spans[j][i] );
         node1.ptrs[0] = node.ptrs[j];
      }
      else
      {
         node1.spans[0] = newSpans;
         for ( i = 0; i < this.nDimensions; i++)
            newMBH1[i] = new Span( newSpans[i] );
         node1.ptrs[0] = ptr;
      }
      node1.fillCount = 1;

      if (tempIndex >= 0)
      {
         node2.spans[0] = node.spans[tempIndex];
         for ( i = 0; i < this.nDimensions; i++)
            newMBH2[i] = new Span( node.spans[tempIndex][i] );
         node2.ptrs[0] = node.ptrs[tempIndex];
      }
      else
      {
         node2.spans[0] = newSpans;
         for ( i = 0; i < this.nDimensions; i++)
            newMBH2[i] = new Span( newSpans[i] );
         node2.ptrs[0] = ptr;
      }
      node2.fillCount = 1;

      // number of entries still to be distributed
      int remaining = this.nodeSize - 1;

      // we now deal with the remaining nodes
      for ( i = -1; i < this.nodeSize; i++)
      {
         if (i != tempIndex && i != j ) {
            // to assign node
            if ( remaining + node1.fillCount == this.minFill )
               newNode = node1;
            else if  ( remaining + node2.fillCount == this.minFill )
               newNode = node2;
            else
            {
               if ( i == -1 ) {
                  // Otherwise the entry goes to the group whose bounding box grows the least in
                  // volume; ties go to node2.
                  if ( this.volumeDiff( newMBH1, newSpans ) < this.volumeDiff( newMBH2, newSpans ) )
                  {
                     this.growMBH( newMBH1, newSpans );
                     newNode = node1;
                  }
                  else
                  {
                     this.growMBH( newMBH2, newSpans );
                     newNode = node2;
                  }

               }
               else // for remaining nodes
               {
                  if ( this.volumeDiff( newMBH1, node.spans[i]) < this.volumeDiff( newMBH2, node.spans[i] ))
                  {
                     this.growMBH( newMBH1, node.spans[i] );
                     newNode = node1;
                  }
                  else  // for remaining nodes
                  {
                     this.growMBH( newMBH2, node.spans[i] );
                     newNode = node2;
                  }
               }
            }

            remaining = remaining - 1;

            if ( i >= 0 )
            {
               newNode.spans [newNode.fillCount] = node.spans[i];
               newNode.ptrs[newNode.fillCount] = node.ptrs[i];
            }
            else
            {
               newNode.spans[newNode.fillCount] = newSpans;
               newNode.ptrs[newNode.fillCount] = ptr;
            }

            newNode.fillCount = newNode.fillCount + 1;
         }

      } // end of for

      // The original node object keeps node2's entries so the parent's pointer to it stays valid;
      // node1 is returned for the caller to add as a sibling.
      node.fillCount = node2.fillCount;
      // copy the entries of node2 back into the original node
      for ( i = 0; i < node.fillCount; i++ )
      {
         node.ptrs[i] = node2.ptrs[i];
         node.spans[i] = node2.spans[i];
      }

      // Two TreeNodes were constructed but only one new node survives, so the counter is corrected
      // by one.
      this.nodeCount = this.nodeCount - 1;   // because node2 is replaced by the original node
      return node1;
   }

   // ###############################################################

/** Inserts an entry into the R tree
  * @param nL level of the node on which the object is to be inserted
  * @param ptr point reference to the entry inserted
  * @param newSpans position of the entry inserted
  */
   private void insertEntry( Span[] newSpans, Object ptr, int nL )
   {
      TreeNode newNode = null, I_node;

      // extent of the child entry currently examined
      Span  mbrNew;

      // The path holds one node per level above the target; its length is fixed at the current
      // levels, which is enough because nL never exceeds levels.
      TreeNode[] path = new TreeNode[this.levels];
      int pathtop = -1;

      int i, index=0;
      double vm, vm_min, h, extent;
      int nodeLevel=0;

      I_node = this.root;
      mbrNew = new Span();

      // find the node in which to insert the entry
      while ( nodeLevel < nL )
      {
         pathtop++;
         path[pathtop] = I_node;

         // -1 marks "no candidate yet" so the first child is always accepted.
         vm_min = -1;

         // no overlaps so make choice only on volume increase
         for ( i = 0; i < I_node.fillCount; i++)
         {
            // vm is the child's current volume and h its volume after enlarging to cover the new
            // entry; h - vm is the enlargement. Example: child 0..2 x 0..2 (vm 4) with a new point
            // at (3,1) gives 3 x 2 = 6, so the enlargement is 2.
            vm = 1;
            h = 1;
            for ( int d= 0; d < this.nDimensions; d++)
            {
               // find least possible volume that can contain the new entry
               mbrNew = I_node.spans[i][d];
               extent = mbrNew.max - mbrNew.min;
               vm = vm * extent;
               if ( newSpans[d].max - mbrNew.max > 0 )
                  extent = extent + (newSpans[d].max - mbrNew.max);
               if ( newSpans[d].min - mbrNew.min < 0 )
                  extent = extent + (mbrNew.min - newSpans[d].min);
               h = h * extent;
            }

            // Ties keep the earlier child because only a strictly smaller enlargement replaces it.
            if (( h - vm < vm_min) || ( vm_min < 0 ))
            {
               vm_min = h - vm;
               index = i;
            }

         }   // end of for

         I_node = ((TreeNode)(I_node.ptrs[index]));

         nodeLevel = nodeLevel + 1;
      }

      // insert the entry into the chosen node
      if ( I_node.fillCount < this.nodeSize )
      {
         I_node.ptrs[I_node.fillCount] = ptr;
         I_node.spans[I_node.fillCount] = newSpans;
         I_node.fillCount = I_node.fillCount + 1;
      }
      else
      {  // the node needs to be split
         newNode = splitNode( I_node, newSpans, ptr );
         // Only a split at leaf level adds a leaf; splits of inner nodes change nodeCount alone.
         if ( nodeLevel == this.levels )
            this.leafCount = this.leafCount + 1;
      }

      // adjust entry information in the remaining ancestors from the leaf to the root
      while ( pathtop+1 > 0)
      {
         pathtop = pathtop - 1;
         TreeNode n = path[pathtop+1];

         // find index of i_node from path
         for ( i = 0; i < n.fillCount; i++)
            if ( n.ptrs[i] == I_node )
               break;

         index = i;

         // adjust entry information in the parent node
         n.spans[index]= I_node.bounds();
         I_node = n;

         // add the node produced by a split to the current node
         if ( newNode != null )
         {
            newSpans = newNode.bounds();
            if ( I_node.fillCount < this.nodeSize )
            {
               I_node.ptrs[I_node.fillCount] = newNode;
               I_node.spans[I_node.fillCount] = newSpans;
               I_node.fillCount = I_node.fillCount + 1;
               newNode = null;
            }
            else
            {
               newNode = splitNode( I_node, newSpans, newNode );
            }
         }   // end of if

         I_node = n;
      }

      // if the root is split then create a new node

      if ( newNode != null )
      {
         // create new root to contain old root and new node after split
         root = new TreeNode();
         root.fillCount = 2;

         newSpans = I_node.bounds();

         root.ptrs[0] = I_node;
         root.spans[0] = newSpans;
         newSpans = newNode.bounds();
         root.ptrs[1] = newNode;
         root.spans[1] = newSpans;
         this.levels = this.levels + 1;
      }
      // The tree bounds are recomputed after every insert, so search's early overlap test against
      // mbh stays current.
      this.mbh = this.root.bounds();
   }

/** Packs the RTree bottoms-up.
  * Data MBHs and entries passed into this method are reordered
  * @param mbh array of entry MBHs
  * @param entries array of object references representing entries
  * @throws Exception if the lengths of mbh and entries differ
  */
   public void packTree( double[][][] mbh, Object[] entries ) throws Exception
   {
      // mbh and entries are overwritten level by level while packing, so the caller's arrays are
      // reused as scratch space.
      if ( mbh.length != entries.length )
      {
         throw new Exception("Length mismatch between mbh and object list");
      }

      int objectCount = entries.length;
      if ( objectCount == 0 )
         return;

      // indices of the entries to be sorted
      Int[] srtArray = new Int[objectCount];
      for ( int i=0; i< objectCount; i++)
      {
         srtArray[i] = new Int();
      }

      int currentLevelCount = objectCount;
      int newLevelCount;
      // Sized to hold the nodes of the first packed level: about objectCount/(nodeSize-1) with 30%
      // slack plus nodeSize. Example: 1000 entries, nodeSize 8 gives 185 + 8 = 193 slots. Every
      // later level has fewer nodes, so the same array is reused.
      Object[] newNodes = new Object[(int) ( objectCount * 1.3 / (this.nodeSize-1) ) + this.nodeSize ];
      boolean levelOne = true;
      int j,d;

      this.nodeCount = 0;
      // create a new root(empty root is leaf level 0)
      this.root = new TreeNode();
      this.levels = 0;

      // only one leaf node in an empty tree
      this.leafCount = 1;
      this.entryCount = objectCount;

      // Small inputs fit in a single leaf root with levels 0.
      if ( objectCount <= this.nodeSize ) // root node is a leaf node
      {
         root.fillCount = objectCount;
         for ( j=0; j< objectCount; j++)
         {
            root.ptrs[j] = entries[j];
            root.spans[j] = new Span[nDimensions];
            for ( d = 0; d < nDimensions; d++)
               root.spans[j][d] = new Span( mbh[j][d][0], mbh[j][d][1] );
         }

         this.mbh = root.bounds();
         return;
      } // end of if

      int first = 0;
      int last;

      // recursive levels
      while ( currentLevelCount > this.nodeSize )
      {
         this.levels = this.levels + 1;   // height should increase
         for ( j=0; j< currentLevelCount; j++)
            srtArray[j].integer = j;

         last = currentLevelCount;
         // srtArray indexes into mbh and entries, so sorting reorders the indices while the data
         // stays in place.
         newLevelCount = recursiveSubSort( srtArray, first, last, 0, currentLevelCount, mbh, entries, newNodes, 0 );
         currentLevelCount = newLevelCount;

         // record the leaf count in this level
         if ( levelOne )
         {
            levelOne = false;
            this.leafCount = newLevelCount;
         }

         // rebuild info for next recursive level
         for ( j = 0; j < currentLevelCount; j++)
         {
            Span[] spans = ((TreeNode) newNodes[j]).bounds();
             // The new nodes become the items for the next level; their bounds replace the rows of
             // mbh in the first currentLevelCount slots.
             entries[j] = newNodes[j];
            for ( d = 0; d < this.nDimensions; d++)
            {
               mbh[j][d][0]= spans[d].min;
               mbh[j][d][1] = spans[d].max;
            }
         }
      } // end of while

      // finish recursion, last level contains root node of STR rtree
      root.fillCount = currentLevelCount;
      // store the entries into the root node
      for ( j=0; j < currentLevelCount; j++)
      {
         Span[] spans = ((TreeNode) newNodes[j]).bounds();
         this.root.ptrs[j] = newNodes[j];
         this.root.spans[j] = spans;
      }

      this.mbh = this.root.bounds();
      return;
   }

/** For STR pack tree
  * Recursively sorts a slice of the mbr entries. If the slice of entries spans multiple pages, this method
  * sorts and divides the slice into sub-slices for each next dimension and then recursively calls itself.
  * Finally, the bottom level tiles are produced.
  * @param newNodes STR pack tree - if slice only spans a single page, add page
  * @return new index within newNodes array
  */
   private int recursiveSubSort( Int[] srtArray, int first, int last, int d,
                                 int objectCount, double[][][] mbh, Object[] entries, Object[] newNodes, int newNdx )
   {
      int j, leftToSort;
      leftToSort = last - first;

      Arrays.sort( srtArray, first, last, new ComparatorImpl( mbh, d ) );

      int slice, i;

      // last dimension reached, we can form pages
      if ( d+1 == this.nDimensions )
      {
         while( leftToSort > 0)
         {
            TreeNode newNode = new TreeNode();
            newNdx++;
            newNodes[newNdx-1] = newNode;
            newNode.fillCount = leftToSort > this.nodeSize ? this.nodeSize : leftToSort;
            leftToSort = leftToSort - this.nodeSize;
            last = first + newNode.fillCount;
            int n = 0;
            for ( j = first; j < last; j++)
            {
               newNode.ptrs[n] = entries[srtArray[j].integer];
               newNode.spans[n] = new Span[this.nDimensions];
               for ( i = 0; i < this.nDimensions; i++)
                  newNode.spans[n][i] = new Span( mbh[srtArray[j].integer][i][0], mbh[srtArray[j].integer][i][1] );
               n++;
            }
            first = last;
         }
         return newNdx;
      }

      //  there are more dimensions to sort before we can form pages
      slice =( int ) ( ( objectCount *
                         ( Math.pow(( (double) this.nodeSize/objectCount), ((double)(d+1)/this.nDimensions)))  ) + 0.5 );
      while ( leftToSort > 0)
      {
         last = first +  ((leftToSort > slice) ? slice : leftToSort);
         leftToSort = leftToSort - slice;
         newNdx = recursiveSubSort( srtArray, first, last, d+1, objectCount, mbh, entries, newNodes, newNdx );
         first = last;
      }

      return newNdx;
   }


/** For pack tree - holds an entry index for sorting
  */
   private class Int
   {
      int integer;

      Int() {};
      Int( int value )
      {
         integer = value;
      }
   }

/** Node storage in memory
  */
   private class TreeNode
   {
      // separate arrays for ptrs and Spans (mbr extent) (a de facto structure-of-arrays)
      Object[] ptrs;
      Span[][] spans;
      int fillCount;

      TreeNode()
      {
         ptrs = new Object[nodeSize];
         spans = new Span[nodeSize][];
         fillCount = 0;
         nodeCount++;
      }

      /** Computes and returns MBH (Span[])
        * of a node in the tree */
      Span[] bounds()
      {
         int i;

         // An empty node returns null, so callers that use the result must not call this on an
         // empty node.
         if ( fillCount == 0 )
            return null;

         Span[] newMBH = new Span[nDimensions];
         for ( i = 0; i < nDimensions; i++ )
            newMBH[i] = new Span( this.spans[0][i] );

         // start augmentation at 1 as 0 was used to initialize
         for ( i = 1; i < this.fillCount; i++)
         {
            for ( int d = 0; d < nDimensions; d++)
            {
               if ( this.spans[i][d].min < newMBH[d].min )
                  newMBH[d].min = this.spans[i][d].min;
               if ( this.spans[i][d].max > newMBH[d].max )
                  newMBH[d].max = this.spans[i][d].max;
            }
         }

         return newMBH;
      }

   }

/** For search routines ease of use
  */
   private class StackEntry
   {
      TreeNode node;
      int nodeLevel;
      StackEntry( TreeNode node, int nodeLevel )
      {
         this.node = node;
         this.nodeLevel = nodeLevel;
      }
   }

/** Extent (min, max) in one dimension
  */
   private class Span
   {
      double min;
      double max;
      // blank constructor
      Span() {};
      Span( double min, double max)
      {
         this.min = min;
         this.max = max;
      }

      Span( Span bounds )
      {
         this.min = bounds.min;
         this.max = bounds.max;
      }
   }

/** Compares entry indices by the center of their extents in one dimension
  */
   public class ComparatorImpl implements java.util.Comparator
   {
      /** Externally stored MBHs
        */
      double[][][] mbh;
      /** dimension we want to compare
        */
      int d;

      ComparatorImpl( double[][][] mbh, int d )
      {
        this.mbh = mbh;
        this.d = d;
      }

      public int compare( Object first , Object second )
      {
         // Comparing min+max is the same as comparing centers, without the division by 2.
         double a = (mbh[ ((Int)first).integer ][ d ][0] +
                     mbh[ ((Int)first).integer ][ d ][1] );
         double b = (mbh[ ((Int)second).integer ][ d ][0] +
                     mbh[ ((Int)second).integer ][ d ][1] );

         if ( a > b )
            return 1;
         else if ( a == b )
            return 0;
         else
            return -1;

      }
   }

/** Enlarges the a-th dimensional extents of spans in the first argument
  * such that they contain the extents of the corresponding entries in the second argument
  * also for the volumeDiff procedure
  * @param all Span[] to modify
  * @param one Span[] to merge
  */
   private void growMBH( Span[] all, Span[] one )
   {
      for ( int a = 0; a < this.nDimensions; a++ )
      {
         if ( one[a].min < all[a].min )
            all[a].min = one[a].min;
         if ( one[a].max > all[a].max )
            all[a].max = one[a].max;
      }
   }

/** Returns the volume of an MBH (Span[])
  */
   private double volume ( Span[] MBH )
   {
      double vol = 1;
      for ( int i = 0; i < this.nDimensions; i++ )
         vol = vol * ( MBH[i].max - MBH[i].min );
      return vol;
   }

/** Returns the value of the difference in volume which would result from enlarging mbh1
  * to include the extents specified by mbh2 minus the volume of mbh1
  * @param MBH1 MBH1 (Span[])
  * @param MBH2 MBH2 (Span[])
  */
   private double volumeDiff ( Span[] MBH1, Span[] MBH2 )
   {
      Span[] newMBH = new Span[ this.nDimensions ];
      for ( int i = 0; i < this.nDimensions; i++ )
         newMBH[i] = new Span( MBH1[i] );

      growMBH( newMBH, MBH2 );
      return this.volume( newMBH ) - this.volume( MBH1 );
   }

/** Returns true if MBH and MBR overlap
  */
   private boolean overlapMBH ( double[][] MBR, Span[] MBH )
   {
      // Touching boundaries count as overlap because the tests are strict inequalities.
      for ( int a = 0; a < this.nDimensions; a++ )
         if ( MBR[a][0] > MBH[a].max || MBR[a][1] < MBH[a].min )
            return false;

      return true;
   }


   /*
    * Main method to actually run tests of the RTree class
    */

  public static void main( String arg[] ) throws java.io.IOException, Exception
  {
     int i;

     // testing an instance of (n-d) RTree with 2-d for simplicity
     RTree myTree = new RTree( 2, 8, 2 );

     Random randGen = new Random(104729);

     BufferedReader in = new BufferedReader( new InputStreamReader(System.in) );

     System.out.println("input number of random entries to generate");
     String readLine = in.readLine();
     StringTokenizer tokens = new StringTokenizer(readLine);
     int N = (Integer.parseInt(tokens.nextToken()));

     double[][][] data = new double[N][][];
     double[][][] deletedData = new double[N][][];
     Object[] dataObj = new Object[N];

     for ( i = 0; i < N; i++ )
     {
        data[i] = new double[2][];
        deletedData[i]= new double[2][];
        data[i][0] = new double[2];
        deletedData[i][0]= new double[2];
        // Each entry is a degenerate rectangle (min equals max in both dimensions), so every
        // generated entry is a point; the same random value feeds data and deletedData.
        deletedData[i][0][1] = deletedData[i][0][0] = data[i][0][1] = data[i][0][0] = randGen.nextDouble();
        data[i][1] = new double[2];
        deletedData[i][1]= new double[2];
        deletedData[i][1][1] = deletedData[i][1][0] = data[i][1][1] = data[i][1][0] = randGen.nextDouble();
        // The stored object is the deletedData row itself, so removeEntry can later find it by
        // reference using deletedData[i] as both extent and pointer.
        dataObj[i] = deletedData[i];
     }

     int t = 0;

     // read input option for the build method (t = 1 for one at a time, else packed)
     System.out.print("Input tree build method (0=pack tree; 1=one-at-a-time) : ");
     readLine = in.readLine();
     tokens = new StringTokenizer(readLine);
     t = Integer.parseInt(tokens.nextToken());

     long timeStart, timeElapsed;

     switch( t )
     {
        case 1:
           timeStart = System.currentTimeMillis();
           for ( i = 0; i < dataObj.length; i++)
        	   myTree.addEntry( data[i], dataObj[i] );
           timeElapsed = System.currentTimeMillis() - timeStart;

           System.out.println("one_at_a_time elapsed time: " + timeElapsed/1000 + " seconds");
           break;

        default:
           timeStart = System.currentTimeMillis();
           myTree.packTree( data, dataObj);
           timeElapsed = System.currentTimeMillis() - timeStart;
           System.out.println("STR pack tree elapsed time: " + timeElapsed/1000 + " seconds");
     }

     int j = 0;
     ArrayList al;
     boolean foundEntry;
     double[][] mbr1 = new double[2][];
     mbr1[0] = new double[2];
     mbr1[1] = new double[2];
     al = new ArrayList(100);

     while ( true )
     {
        System.out.print("input operation (0=exit; 1=srch; 2=insrt; 3=inspect; 4-remove; 5-plot) : ");
        readLine = in.readLine();
        tokens = new StringTokenizer( readLine );
        t = Integer.parseInt( tokens.nextToken() );

        switch( t )
        {
           case 0:
              System.exit(0);
              break;

           case 1:
        	  System.out.println("Input search mbr - xmin, xmax, ymin, ymax");
        	  readLine = in.readLine();
        	  tokens = new StringTokenizer( readLine );
        	  mbr1[0][0] = Double.parseDouble( tokens.nextToken() );
        	  mbr1[0][1] = Double.parseDouble( tokens.nextToken() );
        	  mbr1[1][0] = Double.parseDouble( tokens.nextToken() );
        	  mbr1[1][1] = Double.parseDouble( tokens.nextToken() );

        	  al.clear();
        	  foundEntry = myTree.search( mbr1, al );

        	  if ( foundEntry ) {
        		  System.out.println( "returned from search xmin, xmax, ymin, ymax");
        		  for ( i = 0; i < al.size(); i++) {      
			  
        			  double[][] a = (double[][])al.get(i);	
			  
        			  System.out.println( a[0][0] + " " + a[0][1] + " " + a[1][0] + " " + a[1][1] );
        		  }
        	  } else {
        		  System.out.println( "null search result");
        	  }

        	  break;

           case 2:
        	  System.out.println("Input insert mbr - xmin, xmax, ymin, ymax");
        	  readLine = in.readLine();
        	  tokens = new StringTokenizer( readLine );

        	  double[][] mbr2 = new double [2][];
        	  mbr2[0] = new double[2];
        	  mbr2[1] = new double [2];
	      
        	  mbr2[0][0] = Double.parseDouble( tokens.nextToken() );
        	  mbr2[0][1] = Double.parseDouble( tokens.nextToken() );
        	  mbr2[1][0] = Double.parseDouble( tokens.nextToken() );
        	  mbr2[1][1] = Double.parseDouble( tokens.nextToken() );
	      
        	  myTree.addEntry( mbr2, mbr2 );

        	  break;

           case 3:
              System.out.println ("nodeCount: " + myTree.nodeCount +
                                  "  leafCount: " + myTree.leafCount +
                                  "  entryCount: " + myTree.entryCount +
                                  "  num levels: " + myTree.levels );

              System.out.println("tree mbh(xmin, xmax, ymin, ymax): " + myTree.mbh[0].min + " " + myTree.mbh[0].max +
                                 " " + myTree.mbh[1].min + " " + myTree.mbh[1].max );
              break;

           case 4:
              System.out.println("Input array position of deleted entry");
              readLine = in.readLine();
              tokens = new StringTokenizer( readLine );
              i = Integer.parseInt( tokens.nextToken() );
              System.out.println("mbr of entry(xmin, xmax, ymin, ymax): " + deletedData[i][0][0] + " " + deletedData[i][0][1] + " " + deletedData[i][1][0] + " " + deletedData[i][1][1] );
              // removeEntry matches the pointer by identity (==), so passing deletedData[i] finds
              // the entry inserted with dataObj[i]; a second removal of the same index returns
              // false.
              myTree.removeEntry( deletedData[i], deletedData[i] );
              break;

           case 5:
        	   myTree.showRTreePlot();
               break;
        }
     }

  }   // end of main


   
   /*
    * visualization plot on screen
    */

   
  static public class RTreePlot extends Frame
  {
    //RTreePlot Properties
    private final RTree tree;

    RTreePlot ( RTree tree, String windowTitle )
    {
      super();

      this.tree = tree;

      addWindowListener(new WindowAdapter()
                        {
                          public void windowClosing( WindowEvent e )
                          {
                            dispose();
                          }
                        }
                       );

      setBackground( Color.white);

      final int defaultWidth = 840, defaultHeight = 840;
      setSize( defaultWidth, defaultHeight );
      setLocation ( 10, 30);
      setTitle ( windowTitle );

      show();
    }

    public void paint( Graphics g )
    {
      int i;
      int nodeLevel, level;

      TreeNode node;

      Stack s = new Stack();
      int maxheight=740;
      int mwidth = 50;
      s.ensureCapacity( (this.tree.levels-1)*this.tree.nodeSize );

      double[][] MBH = this.tree.getMBH();

      // scale the tree coordinate space to that of the window size - with margin
      double scale = maxheight / Math.max( MBH[0][1] - MBH[0][0], MBH[1][1] - MBH[1][0] );
      Color c;
      s.push( this.tree.new StackEntry ( this.tree.root, 0 ) );
      while( !s.isEmpty() )
      {
        StackEntry current = (StackEntry)(s.pop());

        nodeLevel = current.nodeLevel;
        node = current.node;

        // The deepest drawn entries (children of the last inner level) get level 0 and red; higher
        // levels are inset by 2*level pixels so nested boxes stay visible.
        level = tree.levels - nodeLevel - 1;

        switch( level )
        {
          case 0:
               c = Color.red;
               break;
          case 1:
               c = Color.blue;
               break;
          case 2:
               c = Color.green;
               break;
          case 3:
               c = Color.magenta;
               break;
          default:
               c = Color.black;
        }
        g.setColor( c );

        // because the y-coordinate origin for java paint system increases downwards, y-values are backwards
        int sx, sy, ex, ey;
        for ( i = 0; i < node.fillCount; i++)
        {
          // make lower levels 4 pixels smaller (left, bottom are +, right, top are -)
          sx = ( (int) Math.round( scale *( node.spans[i][0].min - MBH[0][0])) - 2*level );
          sy = maxheight - ( (int)Math.round( scale*( node.spans[i][1].min - MBH[1][0])) ) + 2*level;
          ex = ( (int) Math.round ( scale * ( node.spans[i][0].max - MBH[0][0])) + 2*level );
          ey =  maxheight - ( (int) Math.round ( scale * ( node.spans[i][1].max - MBH[1][0])) ) - 2*level;

          g.drawRect( sx + mwidth, ey + mwidth, ex - sx, sy - ey );

          // Only inner nodes are descended; entries one level above the leaves are drawn but their
          // leaf contents are not.
          if ( nodeLevel < this.tree.levels-1 )
          {
            s.push( this.tree.new StackEntry( ((TreeNode)node.ptrs[i]) , nodeLevel+1));
          }
        }
      } // end while

    } // end of paint method

  } // end of RTreePlot class

   public void showRTreePlot( String windowTitle ) {
	   new RTreePlot( this, windowTitle );
   }

   public void showRTreePlot() {
	   new RTreePlot( this, "" );
   }
}
