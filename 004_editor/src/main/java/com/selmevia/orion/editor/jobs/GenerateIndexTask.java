package com.selmevia.orion.editor.jobs;

import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.Collection;

public class GenerateIndexTask extends GenericTask {

	@Override
	public void execute() throws Exception {
		Editor e = getInscribe();
		int start = 0;
		int num =10;
		boolean done = false;
		while (!done)
		{
			// Pages through all records ten at a time, loading each one by id.
			SearchResponseDAO sr = e.findRecords(this.getLunaCollectionId(), this.getType(), this.getEntityName(), "*:*", null, null, null, start, num);
			// Reads up to num results, stopping at the total so a last page shorter than num is not
			// read past its end.
			for( int i =0; i<num && start + i < sr.totalNumFound(); i++)
			{
				String _id = (String)((Collection)sr.getResults(i).get(SearchDAO.INTERNAL._ID)).toArray()[0];
				e.getRecord(getLunaCollectionId(), _id, getUser());
			}
			// The loop stops only once start exceeds the total, so one extra page is fetched after
			// the last full one.
			if (start > sr.totalNumFound())
			{	
				done=true;
				continue;
			}
			start+=num;
		}  
	}
}
