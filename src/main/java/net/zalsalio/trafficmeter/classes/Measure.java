/*
 * Binary byte units: each constant multiplies the next smaller one by 1024, so MB gives 1048576
 * and GB gives 1073741824.
 */
package net.zalsalio.trafficmeter.classes;

public enum Measure {
    KB{
        @Override
        public long amount() {
            return 1024;
        }
    },
    MB{
        @Override
        public long amount() {
            return KB.amount()*1024;
        }
    },
    GB{
        @Override
        public long amount() {
            return MB.amount()*1024;
        }
    };
    abstract public long amount();
}
