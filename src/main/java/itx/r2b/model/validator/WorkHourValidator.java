/*
 * Checks the start time of a work hour entry whose timing type is "from_to": a missing start with
 * an end set, or an end earlier than the start, gives a failed result under the "startTime" key,
 * and every other case returns null.
 */
package itx.r2b.model.validator;

import itx.r2b.model.WorkHour;

import jtbcore.model.validator.BaseValidator;
import jtbcore.model.validator.ValidatorFunction;
import jtbcore.model.validator.ValidatorResult;

public class WorkHourValidator extends BaseValidator<WorkHour> {
    
    public WorkHourValidator() {
        
        addValidator("startTime", new ValidatorFunction<WorkHour>() {

            @Override
            public ValidatorResult validate(WorkHour wh) {
                
                // Entries with any other timing type, or none, are skipped entirely.
                if (!"from_to".equals(wh.getTimingType())) {
                    return null;
                }
                
                if (wh.getStartTime() == null && wh.getEndTime() != null) {
                    return new ValidatorResult(false, "No start time");
                }
                // With no end time there is nothing to compare, so a missing start alone passes.
                if (wh.getEndTime() == null) {
                    return null;
                }
                if (wh.getStartTime() == null || wh.getEndTime() == null) {
                    return null;
                }
                
                long t1 = wh.getStartTime().getTime();
                long t2 = wh.getEndTime().getTime();
                
                // Equal start and end times pass; only a strictly earlier end fails.
                if (t2 < t1) {
                    return new ValidatorResult(false, "End time before start time");
                }
                
                return null;
            }
            
        });
        
    }
    
}
