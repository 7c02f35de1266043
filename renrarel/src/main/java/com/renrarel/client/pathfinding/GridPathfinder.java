/*
 * Finds a shortest route between two world positions on a grid of square cells using A*, and
 * returns the world centers of the cells to walk through, with the start cell excluded and the
 * goal cell included. findPath maps positions to cells, expands cells from a min-heap ordered by
 * estimated total cost, and asks the Walkable callback about each cell at most once per search.
 * Node data and the heap live in static arrays reused across calls, so findPath is synchronized.
 * The search gives up after 5000 expanded cells.
 */
package com.renrarel.client.pathfinding;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GridPathfinder {

    @FunctionalInterface
    public interface Walkable {
        boolean test(float x, float y);
    }

    /**
     * Straight steps cost 10 and diagonal steps cost 25. CAP is a power of two, so MASK turns any
     * hash into a slot index.
     */
    private static final int STRAIGHT=10, DIAGONAL=25, MAX_CHECKS=5000, CAP=1<<17, MASK=CAP-1;
    /**
     * The first four offsets are the straight moves and the last four are the diagonals; findPath
     * picks the step cost from this order via i<4.
     */
    private static final int[] D_COL={0,0,-1,1,-1,1,-1,1};
    private static final int[] D_ROW={1,-1,0,0,1,1,-1,-1};

    // Open-addressed node table for the current search, generation-tagged:
    // a generation bump makes every retained slot stale without touching the array.
    private static final long[] keys=new long[CAP];
    private static final int[] gen=new int[CAP];
    private static final int[] cost=new int[CAP], parent=new int[CAP];
    private static final byte[] walk=new byte[CAP]; // 0 unknown, 1 walkable, 2 blocked
    private static int curGen=0;

    // Lazy binary heap: entries are not decreased in-place. When a neighbor improves, its new `g` is pushed;
    // pops whose stored `g` is stale are discarded.
    private static int[] heapSlot=new int[1<<16], heapF=new int[1<<16], heapG=new int[1<<16];
    private static int heapSize=0;

    /**
     * The column goes in the high 32 bits and the row in the low 32 bits. The row is masked so a
     * negative row cannot overwrite the column, and k>>32 and (int)k recover both.
     */
    private static long key(int c,int r){return ((long)c<<32)|(r&0xffffffffL);}
    private static int slot(long k){
        // Uses linear probing. A slot tagged with an older generation counts as empty and is
        // claimed and reset; a slot holding the same key is reused; otherwise the next slot is
        // tried.
        int i=(int)((k*-7046029254386353131L)^((k*-7046029254386353131L)>>>32));
        while(true){
            int s=i&MASK;
            if(gen[s]!=curGen){gen[s]=curGen;keys[s]=k;cost[s]=Integer.MAX_VALUE;parent[s]=-1;walk[s]=0;return s;}
            if(keys[s]==k)return s;
            i++;
        }
    }

    /**
     * Manhattan distance times the straight cost; for example, from (0,0) to (3,4) it gives 70.
     */
    private static int heuristic(int c,int r,int tc,int tr){return (Math.abs(c-tc)+Math.abs(r-tr))*STRAIGHT;}
    /**
     * The lower f wins, and on ties the higher g wins, so deeper nodes are expanded first.
     */
    private static boolean less(int i,int j){return heapF[i]<heapF[j]||(heapF[i]==heapF[j]&&heapG[i]>heapG[j]);}
    private static void swap(int i,int j){int t=heapSlot[i];heapSlot[i]=heapSlot[j];heapSlot[j]=t;t=heapF[i];heapF[i]=heapF[j];heapF[j]=t;t=heapG[i];heapG[i]=heapG[j];heapG[j]=t;}
    private static void push(int slot,int f,int g){if(heapSize==heapSlot.length){heapSlot=Arrays.copyOf(heapSlot,heapSize*2);heapF=Arrays.copyOf(heapF,heapSize*2);heapG=Arrays.copyOf(heapG,heapSize*2);}
        int i=heapSize++;heapSlot[i]=slot;heapF[i]=f;heapG[i]=g;while(i>0){int p=(i-1)>>>1; if(!less(i,p))break; swap(i,p); i=p;}}
    /**
     * The former root ends up at index heapSize, which is where findPath reads it after this call.
     */
    private static void pop(){int last=--heapSize;swap(0,last);int i=0;while(true){int l=i*2+1,r=l+1;if(l>=last)break;int m=(r<last&&less(r,l))?r:l;if(!less(m,i))break;swap(i,m);i=m;}}

    public static synchronized List<Vector2> findPath(float startX,float startY,float endX,float endY,float tileSize,Walkable walkableTile){
        List<Vector2> p=new ArrayList<>();
        // World coordinates map to cells with a 12px offset; cell centers map back with the same offset.
        int sc=Math.round((startX-12)/tileSize), sr=Math.round((startY-12)/tileSize), ec=Math.round((endX-12)/tileSize), er=Math.round((endY-12)/tileSize);
        if(sc==ec&&sr==er)return p;
        // A generation that wrapped to zero would match slots never touched, so gen is cleared and
        // counting restarts at 1.
        if(++curGen==0){java.util.Arrays.fill(gen,0);curGen=1;}
        heapSize=0;
        long goal=key(ec,er), startKey=key(sc,sr); int s=slot(startKey); cost[s]=0; push(s,heuristic(sc,sr,ec,er),0);
        int e=-1, checks=0;
        // A popped g above the recorded cost belongs to a superseded entry; it is skipped and does
        // not count toward MAX_CHECKS.
        while(heapSize>0&&checks<MAX_CHECKS){pop();int current=heapSlot[heapSize];int g=heapG[heapSize];if(g>cost[current])continue;checks++;long k=keys[current]; if(k==goal){e=current;break;}
            int c=(int)(k>>32),r=(int)k;
            for(int i=0;i<8;i++){int nc=c+D_COL[i],nr=r+D_ROW[i],newCost=g+(i<4?STRAIGHT:DIAGONAL);int ns=slot(key(nc,nr));
                if(cost[ns]>newCost){
                    // Walkability is queried only when a cell would improve. It is tested at the
                    // cell center and cached for the rest of this search.
                    if(walk[ns]==0) walk[ns]=(byte)(walkableTile.test(nc*tileSize+12,nr*tileSize+12)?1:2);
                    if(walk[ns]!=1)continue;
                    cost[ns]=newCost; parent[ns]=current; push(ns,newCost+heuristic(nc,nr,ec,er),newCost);
                }
            }
        }
        // Incomplete search returns no points rather than a partial path.
        if(e!=-1){for(int node=e;node!=s;node=parent[node]){long k=keys[node];p.add(new Vector2((int)(k>>32)*tileSize+12,(int)k*tileSize+12));}Collections.reverse(p);}
        return p;
    }
}
