package com.selmevia.orion.editor.exporter;

import com.selmevia.inscribe.service.ExportService;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles the production/consumption of export tasks, through the ExportQueue. The thread pool consists of
 * a set number of consumer threads which run the queued export tasks.
 */
public class RecordDataExportManager implements Observer {
	/**
	 * One queue is shared by all consumer threads.
	 */
	private ExportQueue taskQueue = new ExportQueue(); //Holds a queue of export tasks
	private ExecutorService threadPool = null; //Thread pool to manage threads

	private int totalConsumerThreads = 5; //Total number of consumers threads

	private int taskRunningCounter = 0; //Counts the number of tasks running

	public static final int FILENAME_MAX_LENGTH = 30;

    private volatile boolean dbInitialized = true; // read by the wait in add() while consumer threads set it

    private String lunaViewerUrl = "";

    private boolean doDbCleanup = true;

    private String dbFileDir = "";
	
	public RecordDataExportManager() {
	}

	public void initialize() {
		// One thread more than the number of consumers.
		threadPool = Executors.newFixedThreadPool(totalConsumerThreads+1);
		
		//Initialize all consumer threads
		for(int i=0;i<totalConsumerThreads;i++)
		{
			RecordDataExportThread t = new RecordDataExportThread(taskQueue);
			t.addObserver(this);
			threadPool.execute(t);
		}
	}
	
	public void add(ExportProcessor exp) throws InterruptedException
	{
		// wait while the database is being maintained
		while (!dbInitialized);

        if (exp != null) {
            if (exp instanceof CsvExportProcessor && StringUtils.isNotBlank(dbFileDir)) {
                String dbFilePath = dbFileDir + (dbFileDir.endsWith("/") ? "" : "/") + HSQLDBLoader.DEFAULT_DB_FILENAME;
                ((CsvExportProcessor) exp).setDbFilePath(dbFilePath);
            }

            exp.setLunaViewerUrl(lunaViewerUrl);

            exp.addObserver(this);

            taskQueue.add(exp);
        }
	}

	/**
	 * Processor events save export status. Thread events track how many tasks are running, and
	 * when none remain, the db is rebuilt.
	 */
	public synchronized void update(Observable o, Object arg) {
		if(o instanceof ExportProcessor)
		{
			ExportProcessor processor = (ExportProcessor)o;
			try {
				ExportService.updateExportStatus(processor.getExport());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(o instanceof RecordDataExportThread) {
			// taskRunningCounter is changed from every consumer thread while holding this object's lock.
			if(arg != null && arg instanceof Integer) {
				int taskState = (Integer)arg;
				
				if(taskState == RecordDataExportThread.TASK_NOT_RUNNING) {
					//When tasks are completed, reduce running count.
					if(taskRunningCounter > 0){
						taskRunningCounter--;
					}					
				}else if(taskState == RecordDataExportThread.TASK_RUNNING){
					//when new task start running, increase running count
					taskRunningCounter++;
				}
			}
			
			// Runs again on every TASK_NOT_RUNNING event that leaves the count at 0, so each
			// finished task while idle recreates the db file.
			if(taskRunningCounter == 0){
				try {
                    if (doDbCleanup) {
                        startDbMaintenance();
                        endDbMaintenance();
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
	}

    /**
     * Shuts down the local database; opening it first creates the db file if it does not exist.
     */
    public void dbShutdown()
    {
        if (StringUtils.isNotBlank(dbFileDir)) {
            String dbFilePath = dbFileDir + (dbFileDir.endsWith("/") ? "" : "/") + HSQLDBLoader.DEFAULT_DB_FILENAME;
            HSQLDBLoader db = new HSQLDBLoader(null, dbFilePath);
            db.shutdown();
        } else {
            //db shutdown
            HSQLDBLoader db = new HSQLDBLoader(null);
            db.shutdown();
        }

        // Leaves add() blocked until initializedDb sets the flag back to true.
        dbInitialized = false;
    }

    public void shutdown()
    {
        dbShutdown();

        threadPool.shutdown();
    }

    public void clearDatabaseTables() {
        if (StringUtils.isNotBlank(dbFileDir)) {
            String dbFilePath = dbFileDir + (dbFileDir.endsWith("/") ? "" : "/") + HSQLDBLoader.DEFAULT_DB_FILENAME;
            HSQLDBLoader db = new HSQLDBLoader(null, dbFilePath);
            db.refresh();
        } else {
            HSQLDBLoader db = new HSQLDBLoader(null);
            db.refresh();
        }
    }
	
	public int getTotalConsumerThreads() {
		return totalConsumerThreads;
	}

	public void setTotalConsumerThreads(int totalConsumerThreads) {
		this.totalConsumerThreads = totalConsumerThreads;
	}

    private void initializedDb() {
        // Shuts down first so the db file is opened again from a clean state. The new loader has
        // no user, so it creates no tables.
        dbShutdown();

        if (StringUtils.isNotBlank(dbFileDir)) {
            String dbFilePath = dbFileDir + (dbFileDir.endsWith("/") ? "" : "/") + HSQLDBLoader.DEFAULT_DB_FILENAME;
            new HSQLDBLoader(null, dbFilePath);
        } else {
            new HSQLDBLoader(null);
        }
        dbInitialized = true;
    }

    /**
     * Re-initializes the local database.
     */
    public void endDbMaintenance() throws Exception {
        initializedDb();
    }

    /**
     * setting the dbinit to false
     */
    public void startDbMaintenance() throws Exception {
        dbInitialized = false;
    }

    public void setLunaViewerUrl(String lunaViewerUrl) {
        this.lunaViewerUrl = lunaViewerUrl;
    }

    public void setDoDbCleanup(boolean doDbCleanup) {
        this.doDbCleanup = doDbCleanup;
    }

    public void setDbFileDir(String dbFileDir) {
        this.dbFileDir = dbFileDir;
    }
}
