/*
 * Micro-benchmark comparing CompositeKey objects with concatenated strings as Hashtable keys. Each
 * test inserts every (a, b) pair on the first pass and only finds existing keys on later passes.
 * It reports elapsed wall-clock time and heap growth, each measured after forced garbage
 * collection. main runs both tests three times so the rounds can be compared.
 */
package dk.p2e.blanket.development;

import dk.p2e.objects.CompositeKey;

import java.util.Hashtable;

public class CompositeKeyTest {

    public static void main(String[] args) {
        // With 800 loops each test stores 800 × 800 = 640,000 keys, printed as 640k, and builds
        // 1,280,000 keys over 2 passes, printed as 1280k.
        int loops = 800;
        int keylength = 10000;
        int conflicts = 2; // Simulate loop impacts on key generation functions

        System.out.println("New items: " + ((loops * loops) / 1000) + "k");
        System.out.println("Functions: " + ((loops * loops * conflicts) / 1000) + "k");

        for (int i = 0; i < 3; i++) {
            System.out.println();
            testComposite(loops, conflicts, keylength);
            testConcatenate(loops, conflicts, keylength);
        }
    }

    public static void testComposite(int loops, int conflicts, int keylength) {

        long startMEM = getMemoryUse();
        long startCPU = System.currentTimeMillis();

        Hashtable t = new Hashtable();
        for (int x = 1; x <= conflicts; x++) {    // Simulate loop impacts on key generation functions
            for (int a = 1; a <= loops; a++) {
                for (int b = 1; b <= loops; b++) {
                    // The keylength offset makes components run from 10001 to 10800.
                    CompositeKey k = new CompositeKey(a + keylength, b + keylength);
                    if (!t.containsKey(k)) {
                        t.put(k, "");
                    }
                    t.get(k);
                }
            }
        }

        // Show performance
        long diffCPU = System.currentTimeMillis() - startCPU;
        System.out.println("execution time = " + diffCPU + " ms");
        long diffMEM = getMemoryUse() - startMEM;
        // Integer division by 1048576 reports whole megabytes, so growth under 1 MB prints 0.
        System.out.println("memory consume = " + (diffMEM / 1048576) + " mb");

    }

    public static void testConcatenate(int loops, int conflicts, int keylength) {

        long startMEM = getMemoryUse();
        long startCPU = System.currentTimeMillis();

        Hashtable t = new Hashtable();
        for (int x = 1; x <= conflicts; x++) {    // Simulate loop impacts on key generation functions
            for (int a = 1; a <= loops; a++) {
                for (int b = 1; b <= loops; b++) {
                    // Same values as the composite test joined by @, for example 10001@10002, so
                    // both tables end with the same number of keys.
                    String k = (a + keylength) + "@" + (b + keylength);

                    if (!t.containsKey(k)) {
                        t.put(k, "");
                    }
                    t.get(k);
                }
            }
        }

        // Show performance
        long diffCPU = System.currentTimeMillis() - startCPU;
        System.out.println("execution time = " + diffCPU + " ms");
        long diffMEM = getMemoryUse() - startMEM;
        System.out.println("memory consume = " + (diffMEM / 1048576) + " mb");

    }

    // Memory measurement helpers
    private static int fSAMPLE_SIZE = 100;
    private static long fSLEEP_INTERVAL = 100;

    /**
     * Used heap is total minus free memory, each read after two collection rounds.
     */
    private static long getMemoryUse() {
        putOutTheGarbage();
        long totalMemory = Runtime.getRuntime().totalMemory();

        putOutTheGarbage();
        long freeMemory = Runtime.getRuntime().freeMemory();

        return (totalMemory - freeMemory);
    }

    private static void putOutTheGarbage() {
        collectGarbage();
        collectGarbage();
    }

    /**
     * Each call sleeps two 100 ms intervals, so every getMemoryUse adds about 800 ms; both calls
     * lie outside the timed section.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            Thread.currentThread().sleep(fSLEEP_INTERVAL);
            System.runFinalization();
            Thread.currentThread().sleep(fSLEEP_INTERVAL);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
