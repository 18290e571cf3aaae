/*
 * Entry point that switches on abstract metrics collection and then launches
 * DataDrivenFutures4App.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.runtime.config.HjSystemProperty;

@SuppressWarnings("checked")
public class DataDrivenFutures4 {
    public static void main(final String[] args) {
        HjSystemProperty.abstractMetrics.setProperty(true);

        HjSuspendable entryPoint = new DataDrivenFutures4App();
        // The post-run check is empty, so no metrics are compared after the run.
        Runnable dynamicCheck = new Runnable() {
            public void run() {


            }
        };
        Module1.launchHabaneroApp(entryPoint, dynamicCheck);

    }

}
