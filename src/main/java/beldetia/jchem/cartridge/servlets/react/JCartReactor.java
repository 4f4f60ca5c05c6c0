/*
 * Runs a chemical reaction over sets of reactants given as literal values or SQL queries, and
 * passes each batch of products to a consumer that either streams them into a shared blocking
 * queue or inserts them into a database table. The constructor drops empty reactant inputs, takes
 * cached reaction data, builds one reactant-set producer and one or more processors. start() then
 * submits a manager to the work-unit executor, which runs the processors concurrently and waits
 * for them. All processors share the reactant-set producer, the reactant ids, the cancel flag and
 * the output queue. When the manager finishes, it cleans up and puts POISON on the queue last,
 * after any processor failure, so a reader knows nothing more follows.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.formats.MolExporter;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.JChemTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.PlainTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.interop.reactor.CachedReactData;
import beldetia.jchem.interop.reactor.InteropReactOption;
import beldetia.jchem.interop.reactor.InteropReactor;
import beldetia.jchem.interop.reactor.InteropReactorConsts;
import beldetia.jchem.interop.reactor.ReactDataCache;
import beldetia.jchem.interop.reactor.Reactant;
import beldetia.jchem.interop.reactor.ReactantProducer;
import beldetia.jchem.interop.reactor.SimpleReactantProducer;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;
import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as the standardizer factory for cached reaction data, so an "sql:" standardizer option can
 * be resolved with this instance's session.
 */
public class JCartReactor implements InteropReactorConsts,
        ReactDataCache.StandardizerFactory {

    private static Logger logger = Logger.getLogger(JCartReactor.class.getName());

    /**
     * End-of-output marker that reapTasks always puts on the output queue last, after processors
     * are reaped and cleaned up.
     */
    public static String POISON = "POISON";

    /**
     * Comma-separated REACTANT_IDS option split into a list; the same array is passed to every
     * reactCore call on every processor.
     */
    private String reactantIds[];

    private SessionInfo userInfo;

    /**
     * Shared by all processors; each processor pulls reactant sets from it until nextSet returns
     * null.
     */
    private ReactantSetProducer reactantSetProducer;
    /**
     * Length is 1 unless a reactant comes from SQL, in which case it is the configured
     * threads-per-call count.
     */
    private ReactProcessor processors[];

    /**
     * Volatile because it is written by stop() or the manager thread and read by processor loops
     * running on other threads.
     */
    private volatile boolean cancel = false;
    /**
     * Receives streamed products, the throwable of a failed processor, and finally POISON.
     */
    private LinkedBlockingQueue<Object> outputQueue;

    public JCartReactor(InputData reaction, InputData reactantArray[], CxOptions options, boolean separateOutMols,
                        SessionInfo userInfo, LinkedBlockingQueue<Object> lbq, boolean oldJcReact) throws Exception {

        // Null or null-valued entries are dropped, so positions in this list can differ from
        // positions in reactantArray.
        List<InputData> rtantListFromParams = new ArrayList<>();

        for (int i = 0; i < reactantArray.length; i++) {
            InputData reactant = reactantArray[i];
            if (reactant == null || reactant.isNull())
                continue;

            rtantListFromParams.add(reactant);
        }

        //Utilize the reactData caching mechanism instead of pre-parsing queries
        CachedReactData rData = ReactDataCache.getInstance().popReactData(reaction, options, this);

        // Must run before initReactantSetProducer so that split reactants each get their own
        // producer.
        defuseReactantsMaybe(rtantListFromParams,rData, oldJcReact);


        String reactantIdList = InteropReactOption.REACTANT_IDS.getStringValue(options);

        reactantIds = StringAndIntAndFormatterUtils.parseStringList(reactantIdList, ",");


        // userInfo must be set before initReactantSetProducer, because SQL reactants open a
        // connection with it.
        this.userInfo = userInfo;
        outputQueue = lbq;
        initReactantSetProducer(rData, options, rtantListFromParams);


        // Runs after the producer exists because the thread count depends on whether any SQL
        // producer was added.
        createProcessors(reaction, rData, options, separateOutMols, lbq, oldJcReact);
    }

    /**
     * A value starting with "sql:" in any case is a query whose first column of the first row is
     * the standardizer config, e.g. "SQL:select cfg from t" runs "select cfg from t" with its case
     * kept. Other values go to the default factory; a missing option gives null, meaning no
     * standardizer.
     */
    @Override
    public Standardizer createStandardizer(InteropReactOption standardizerOption, CxOptions options) throws Exception {

        String stdrString = standardizerOption.getStringValue(options);
        if (stdrString == null)
            return null;

        String sqlCfg = "sql:";

        if (stdrString.toLowerCase().startsWith(sqlCfg)) {
            String sqlString = stdrString.substring(sqlCfg.length());
            return new Standardizer(resolveSqlConfig(userInfo, stdrString.substring(sqlCfg.length())));
        } else {
            return new ReactDataCache.DefaultStandardizerFactory().createStandardizer(standardizerOption, options);
        }
    }

    /**
     * Runs the query on a session connection and returns the first column of the first row;
     * further rows are ignored and an empty result throws IllegalArgumentException naming the
     * query. Nested finally blocks close the result set, statement and connection in reverse order
     * even when reading fails.
     */
    protected String resolveSqlConfig(SessionInfo userInfo, String sql) throws Exception {

        String config = null;

        Connection conn = JccConnectionManager.getInstance().getConnection(userInfo,
                ModuleInfo.create(JCartReactor.class, "resolveSqlConfig"));
        try {
            PreparedStatement ps = conn.prepareStatement(sql);

            try {
                ResultSet rs = ps.executeQuery();

                try {

                    if (rs.next()) {
                        config = DatabaseTools.readString(rs, 1);
                    } else {
                        throw new IllegalArgumentException(sql + " for " +
                                InteropReactOption.STANDARDIZER.getName() + ":config: returned no result");
                    }

                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }


        } finally {
            JccConnectionManager.getInstance().closeFix(conn);
            if (logger.isLoggable(Level.FINE))
                logger.fine("Connection closed");
        }

        return config;

    }

    /**
     * For the old jcReact call style, unless the reaction method is 1, the first reactant holds all
     * reactants as one dot-separated string; it is split into separate reactants here.
     */
    private void defuseReactantsMaybe(List<InputData> rtantListFromParams, CachedReactData rData, boolean oldJcReact) {

        // Example: a first reactant "CCO.CC(=O)O" becomes two inputs, "CCO" and "CC(=O)O".
        // StringTokenizer skips empty tokens, so "A..B" also gives two. Only element 0 is read;
        // any later entries are removed by clear(). An empty list throws IndexOutOfBoundsException
        // at get(0).
        if (oldJcReact) {

            if (rData.getMethod() != 1) {

                String reactants = rtantListFromParams.get(0).getAsString();

                rtantListFromParams.clear();

                StringTokenizer st = new StringTokenizer(reactants, ".");

                while (st.hasMoreTokens()) {

                    rtantListFromParams.add(new InputData(st.nextToken()));
                }


            }
        }


    }


    private void initReactantSetProducer(CachedReactData rData, CxOptions options,
                                         List<InputData> rtantParamList) throws Exception {

        // 0 is the default; only "seq", ignoring case, selects 1.
        int matchingMethod = 0;

        String matchingMethodString =
                InteropReactOption.REACTANT_MATCHING.getStringValue(options);
        if (matchingMethodString != null && matchingMethodString.equalsIgnoreCase("seq")) {
            matchingMethod = 1;
        }

        // creation of the reactantSet producer
        reactantSetProducer = new ReactantSetProducer(matchingMethod, rData.isIgnoreErrors());

        // ix advances in step with i, so each index is the reactant's position in the filtered
        // list.
        int ix = 0;

        for (int i = 0; i < rtantParamList.size(); i++) {
            InputData reactant = rtantParamList.get(i);

            addReactantProducer(rData, ix++, reactant);
        }
    }

    private void addReactantProducer(CachedReactData rData, int indexInReaction,
                                     InputData reactant) throws Exception {

        // The check is case-insensitive and needs a trailing space, so "select x from t" is a
        // query, but text with leading blanks or a newline after SELECT is taken as a literal
        // reactant.
        if (reactant.getAsString().toUpperCase().startsWith("SELECT ")) {
            addSqlReactantProducer(rData, indexInReaction, reactant.getAsString());
        } else {
            reactantSetProducer.addProducer(new SimpleReactantProducer(reactant));
        }
    }

    private void addSqlReactantProducer(CachedReactData rData, int indexInReaction, String reactantString) throws Exception {

        // On success the connection stays open and belongs to the SqlReactantProducer; it is
        // closed here only if creating or adding the producer fails, and the error is then
        // rethrown wrapped in RuntimeException.
        Connection conn = JccConnectionManager.getInstance().getConnection(userInfo,
                ModuleInfo.create(JCartReactor.class, "addSqlReactantProducer"));
        try {

            ReactantProducer rp = new SqlReactantProducer(conn, reactantString);
            reactantSetProducer.addProducer(rp);

        } catch (Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", tbl);
            }

            JccConnectionManager.getInstance().closeFix(conn);
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Connection closed");

            throw new RuntimeException(tbl);
        }
    }


    private void createProcessors(InputData reaction, CachedReactData rData, CxOptions options, boolean separateOutMols, LinkedBlockingQueue<?> outputDevice, boolean oldJcReact) throws Exception {

        // Only SQL-sourced reactants get more than one thread. With a configured count of 0 the
        // array is empty, no processor runs, and the manager posts only POISON.
        int threadCount = 1;

        if (reactantSetProducer.hasSqlProducer()) {
            threadCount = JccConfig.getInstance().getJcReactThreadsPerCall();
        }

        processors = new ReactProcessor[threadCount];

        // One thread reuses the constructor's cached data; with several threads, each processor
        // pops its own copy for the reaction.
        if (threadCount == 1) {
            createProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);

        } else {

            for (int ix = 0; ix < processors.length; ix++) {
                createProcessor(ix, reaction, options, separateOutMols, outputDevice, oldJcReact);
            }
        }
    }

    /**
     * cleanupRData stays false here, so this processor never pushes the constructor's data back to
     * the cache.
     */
    private void createProcessor(CachedReactData rData, CxOptions options, boolean separateOutMols, LinkedBlockingQueue<?> outputDevice, boolean oldJcReact) throws Exception {

        processors[0] = new ReactProcessor(rData, options, separateOutMols,
                outputDevice, oldJcReact);
    }

    private void createProcessor(int idx, InputData reaction, CxOptions options, boolean separateOutMols, LinkedBlockingQueue<?> outputDevice, boolean oldJcReact) throws Exception {

        processors[idx] = new ReactProcessor(reaction, options, separateOutMols,
                outputDevice, oldJcReact);

    }

    /**
     * Returns at once; processing, cleanup and the final POISON happen on the executor thread.
     * Call it once, after construction.
     */
    public void start() throws Exception {

        WorkUnitManager.getInstance().submit(new ReactProcessorManager());

    }

    /**
     * Setting cancel makes processor loops exit before their next reactant set; cleanup then waits
     * for any processor still running.
     */
    public void stop() throws Exception {
        cancel = true;

        cleanup();
    }

    /**
     * Also called by reapTasks, so it can run twice. If one processor's cleanup throws, later
     * processors are skipped, but the finally block still cleans up the reactant-set producer.
     */
    private void cleanup() throws Exception {

        try {

            for (int i = 0; processors != null && i < processors.length; i++) {

                ReactProcessor p = processors[i];
                p.cleanup();
            }
        } finally {
            if (reactantSetProducer != null) {

                reactantSetProducer.cleanup();
            }
        }
    }


    /**
     * One worker: runs the reaction on sets pulled from the shared producer until they run out,
     * cancel is set, or the thread is interrupted, and sends each product batch to its own
     * consumer.
     */
    private class ReactProcessor implements Callable<Object> {

        private CachedReactData rData;
        /**
         * True only when this processor popped its own reaction data and must push it back to the
         * cache.
         */
        private boolean cleanupRData;

        private ProductConsumer productConsumer;

        /**
         * True while call() runs; cleanup from another thread waits while it is set.
         */
        private volatile boolean running;

        public ReactProcessor(InputData reaction, CxOptions options, boolean separateOutMols, LinkedBlockingQueue<?> outputDevice, boolean oldJcReact) throws Exception {
            rData = ReactDataCache.getInstance().popReactData(reaction, options, JCartReactor.this);
            cleanupRData = true;

            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        public ReactProcessor(CachedReactData rData, CxOptions options, boolean separateOutMols, LinkedBlockingQueue<?> outputDevice, boolean oldJcReact) throws Exception {
            this.rData = rData;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        private void initProductsConsumer(CxOptions options, boolean separateOutMols, LinkedBlockingQueue<?> outputDevice, boolean oldJcReact) throws Exception {


            String productTableName = InteropReactOption.PRODUCT_TABLE.getStringValue(options);
            String jcpTableName = InteropReactOption.PRODUCT_TABLE_JCPT.getStringValue(options);
            String outFormat = InteropReactOption.OUTFORMAT.getStringValue(options);

            boolean dotSeparatedSmilesProducts = false;

            // Without OUTFORMAT the output is SMILES, and the old call style also joins products
            // into dot-separated SMILES.
            if (outFormat == null) {

                outFormat = "smiles";

                if (oldJcReact) {
                    dotSeparatedSmilesProducts = true;
                }
            }

            SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();

            // No product table streams products to the output queue. With a JCP table name,
            // products go to JChemTableProductInserter; otherwise they go to a plain table with
            // the given product and id columns.
            if (productTableName == null) {

                productConsumer = new StreamingConsumer(outputQueue, synthCodeInfo, separateOutMols, outFormat, dotSeparatedSmilesProducts);

            } else {

                if (jcpTableName != null) {
                    String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                    productConsumer = new JChemTableProductInserter(userInfo, productTableName, outFormat,
                            jcpTableName, productIdCol, synthCodeInfo);

                } else {

                    String productCol = InteropReactOption.PRODUCT_COLNAME.getStringValue(options);
                    String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);

                    productConsumer = new PlainTableProductInserter(userInfo, productTableName, outFormat,
                            productCol, productIdCol, synthCodeInfo);
                }
            }
        }


        /**
         * Any throwable is wrapped in Exception so the manager sees it through Future.get. running
         * is cleared before cleanup so that cleanup does not wait on its own thread.
         */
        @Override
        public Object call() throws Exception {
            try {

                running = true;

                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call starting...");
                }

                run0();

                return null;
            } catch (Throwable tbl) {
                throw new Exception(tbl);

            } finally {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call ending...");
                }
                running = false;
                cleanup();
            }
        }

        /**
         * Checks cancel and interrupt before each set. A ReactionException is swallowed when the
         * data says to ignore errors; any other error ends this processor and propagates to
         * call().
         */
        public void run0() throws Exception {
            InteropReactor interopReactor = new InteropReactor();

            Reactant reactants[] = reactantSetProducer.nextSet();

            while (reactants != null && !cancel && !Thread.currentThread().isInterrupted()) {

                try {
                    String debugString = null;
                    // The debug text is built only at FINEST level: each reactant is exported as
                    // cxsmarts, joined with ";".
                    if (logger.isLoggable(Level.FINEST)) {
                        StringBuffer sbReactants = new StringBuffer();
                        for (int i = 0; i < reactants.length; i++) {
                            Reactant reactant = reactants[i];
                            if (i > 0) {
                                sbReactants.append(";");
                            }

                            sbReactants.append(MolExporter.exportToFormat(reactant.getMolecule(), "cxsmarts"));
                        }

                        debugString = "reaction=" + rData.getReaction() + ", reactants=" + sbReactants.toString();
                        logger.finest("About to process: " + debugString);
                    }

                    Molecule products[] = interopReactor.reactCore(rData, reactants, reactantIds);
                    productConsumer.consume(products);

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest(debugString + " successfully consumed");
                    }
                } catch (ReactionException reactionException) {
                    if (!rData.isIgnoreErrors())
                        throw reactionException;
                }

                // The next set is fetched only after the products are consumed, from the same
                // producer all processors share.
                reactants = reactantSetProducer.nextSet();
            }
        }

        /**
         * Synchronized with wait/notifyAll. If the processor is still running, the caller waits
         * until call()'s own cleanup finishes and notifies, then returns without repeating the
         * work. rData is set to null after the push, so a second call never returns it to the
         * cache twice.
         */
        private synchronized void cleanup() throws Exception {

            if (running) {
                wait();
                return;
            }

            Exception error = null;

            try {
                if (productConsumer != null) {

                    try {
                        productConsumer.cleanup();
                    } catch (Exception e) {

                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "error", e);
                        }
                        error = e;
                    }
                }
                if (cleanupRData && rData != null) {
                    ReactDataCache.getInstance().pushReactData(rData);
                    rData = null;
                }
            } finally {
                // Waiters are woken even if cleanup fails; a consumer error is rethrown only after
                // the cached data has been pushed back.
                notifyAll();

                if (error != null)
                    throw error;

            }
        }
    }

    /**
     * Runs on the executor: submits all processors to a completion service, reaps them, and logs
     * any final error, since nothing else receives it.
     */
    private class ReactProcessorManager implements Runnable {

        private ExecutorCompletionService<Object> ecs;
        private ArrayList<Future<Object>> processorFutures = new ArrayList<Future<Object>>();

        @Override
        public void run() {
            try {

                // reapTasks runs in finally so cleanup and POISON still happen if submission fails
                // partway.
                try {
                    startTasks();
                } finally {
                    reapTasks();
                }

            } catch (Throwable tbl) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", tbl);
                }
            }
        }

        private void startTasks() throws Exception {

            ExecutorService es = WorkUnitManager.getInstance();

            ecs = new ExecutorCompletionService<Object>(es);

            // A failed submission is logged and skipped, so processorFutures can hold fewer
            // entries than processors; reapTasks counts from the futures.
            for (int i = 0; i < processors.length; i++) {

                ReactProcessor proc = processors[i];

                try {
                    processorFutures.add(ecs.submit(proc));

                } catch (Exception e) {

                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                }
            }
        }

        private void reapTasks() throws Exception {

            Throwable error = null;

            int taskCount = processorFutures.size();

            // take blocks until some processor ends. On the first failure cancel is set and the
            // loop exits without taking the others. Example: with 3 tasks and the second failing,
            // one success leaves 2, the failure leaves 1, and the loop stops. Still-running
            // processors are then waited for in cleanup.
            while (taskCount > 0 && !cancel) {

                try {
                    Future<Object> f = ecs.take();

                    f.get();

                } catch (Throwable throwable) {

                    cancel = true;
                    if (error == null) {
                        error = throwable;
                    }
                    // The throwable is queued so a reader of the output queue learns of the
                    // failure before POISON arrives.
                    putForced(throwable);
                }
                --taskCount;

                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Reactor processor reaped. Left " + taskCount + " more processor(s)");
                }

            }

            try {
                try {
                    //just for sure
                    for (Iterator<Future<Object>> iterator = processorFutures.iterator(); iterator.hasNext(); ) {
                        Future<Object> f = iterator.next();
                        // cancel(false) does not interrupt running processors; it only keeps tasks
                        // that have not started from running.
                        f.cancel(false);
                    }

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("No more reactor processor left.");
                    }

                } finally {

                    cleanup();
                }
            } finally {

                try {
                    // POISON is queued even if cleanup throws; then the first error is rethrown,
                    // wrapped if it is not an Exception, and run() logs it.
                    putForced(POISON);

                } finally {
                    if (error != null) {
                        if (error instanceof Exception)
                            throw (Exception) error;
                        else
                            throw new RuntimeException(error);
                    }
                }
            }
        }

        /**
         * Retries put until it succeeds, ignoring interrupts so the item still reaches the reader,
         * then restores the interrupt flag so it is not lost. The "lbq poisoned" log line is
         * written for any object, not only POISON.
         */
        private void putForced(Object obj) {
            boolean interrupted = false;

            while (true) {
                try {
                    outputQueue.put(obj);

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("lbq poisoned.");
                    }
                } catch (InterruptedException ie) {
                    interrupted = true;
                    continue;
                }

                if (interrupted) {
                    Thread.currentThread().interrupt();
                }

                return;
            }
        }
    }
}
