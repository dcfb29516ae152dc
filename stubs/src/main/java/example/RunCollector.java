/*
 * The start: does the collection host's part and no more. It creates the collector named first
 * on the command line, hands it the NAME=value arguments as parameter values, runs executeV2()
 * and prints each message. stubs/run starts it.
 */
package example;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

public class RunCollector {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: RunCollector <collector class> [NAME=value ...]");
            System.exit(2);
        }
        Message[] messages = run(args);
        for (int i = 0; i < messages.length; i++) {
            System.out.println(messages[i]);
        }
    }

    public static Message[] run(String[] args) throws Exception {
        CollectorV2 collector = (CollectorV2) Class.forName(args[0]).newInstance();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("expected NAME=value: " + args[i]);
            }
            collector.addParameterValue(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        return collector.executeV2();
    }
}
