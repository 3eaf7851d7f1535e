package net.allevel.railautomation.oslc.http.request;

import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestPool {

	protected ThreadPoolExecutor _threadPool;
	protected Semaphore _sema;
	
	public RequestPool() {
		//FixedPool mit 3 Threads
		_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
		_sema = new Semaphore(1, true);
	}
	
	public void execute(RequestPerfomer performer) {
		try {
			_sema.acquire();
			_threadPool.execute(performer);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			_sema.release();
		}
	}
	
	public void setThreadPoolSize(int size) {
		try {
			_sema.acquire();
			//Achtung core pool muss immer <= sein als max pool !!
			if (size > _threadPool.getMaximumPoolSize()) {
				_threadPool.setMaximumPoolSize(size);
			}
			_threadPool.setCorePoolSize(size);
			_threadPool.setMaximumPoolSize(size);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			_sema.release();
		}
	}
	
	public boolean retryRequest(RequestContext reqContext) {
		//Prüfe ob Wiederholung noch erlaubt ist
		if (!reqContext.isRetryAvailable()) {
			//Wiederholung nicht mehr Möglich, da 0 Wiederholungen zugelassen
			return false;
		}
		
		boolean shutdown = true;
		try {
			_sema.acquire();
			
			//Prüfe ob Pool geschlossen wurde
			shutdown = _threadPool.isShutdown();
			
			if (!shutdown) {
				//Decrese Retries und starte neuen Request im Pool
				reqContext.decreaseAvailableRetries();
				_threadPool.execute(new RequestPerfomer(reqContext, this));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			_sema.release();
		}
		
		//Pool wurde geschlossen => false
		return !shutdown;
	}
	
	public void shutdown(boolean wait) {
		try {
			_sema.acquire();
			_threadPool.shutdown();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			_sema.release();
		}
		
		//Warten ohne Semaphore, damit Wiederholungen im Pool nicht blockieren
		if (wait) {
			try {
				_threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
			}
		}
	}
}
