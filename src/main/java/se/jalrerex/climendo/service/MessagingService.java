/*
 * Loads server messages and exposes only their content list, running the request on the io
 * scheduler and delivering the result on the main thread.
 */
package se.jalrerex.climendo.service;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import se.jalrerex.climendo.model.Messages;

public class MessagingService extends BaseApiService {

    private final MessagingApi messagingApi;

    public MessagingService() {
        // Unlike the other services here, this passes true to the base constructor, so it gets
        // whatever client setup that flag selects in BaseApiService.
        super(true);
        messagingApi = getRetrofit().create(MessagingApi.class);
    }

    public Observable<List<Messages.Content>> getMessageContents() {
        return messagingApi.fetchServerMessage()
                .map(new Function<Messages, List<Messages.Content>>() {
                    @Override
                    public List<Messages.Content> apply(Messages messages) {
                        return messages != null ? messages.getContentList() : null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
