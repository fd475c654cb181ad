/*
 * Function1 whose behaviour is chosen by kind. Kind 0 treats the value as a token, stops that
 * reminder on the target service and returns the result. Any other kind turns the value into text
 * for the target collection, printing the collection itself as a placeholder so that a collection
 * containing itself does not recurse endlessly.
 */
package app.channel;

import com.brateno.app.ReminderAlarmPlaybackService;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ValueTransformer implements Function1 {

    public final int kind;
    public final Object target;

    public ValueTransformer(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                String token = (String) value;
                // A null token throws here, before the service is called.
                Intrinsics.checkNotNullParameter(token, "it");
                return ((ReminderAlarmPlaybackService) this.target).stopReminderByToken(token);
            default:
                AbstractCollection collection = (AbstractCollection) target;
                if (value == collection) {
                    return "(this Collection)";
                }
                return String.valueOf(value);
        }

    }
}
