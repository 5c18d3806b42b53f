/*
 * Runs on the Handler's thread after FetchSectionsTask and answers the pending result for one
 * parent id. It first builds catalogMap and clusters from the cached JSON unless both already
 * exist, then picks children by parent id. The recommendation root lists a resumed folder, the
 * first discover cluster and the recommendation clusters, while other ids go to the service's load
 * methods.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import media.ClusterItems;
import media.FolderItemBuilder;
import media.FolderItems;
import media.SectionItemBuilder;
import media.SectionItems;

import com.google.common.collect.ImmutableList;

class ParseSectionsTask implements Runnable {

    final FetchSectionsTask task;

    ParseSectionsTask(FetchSectionsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Both fields must be non-null to skip parsing; otherwise the catalog is rebuilt and both
        // are replaced. Empty sectionData leaves them as they are.
        if (task.service.catalogMap != null && task.service.clusters != null) {
            KReaderLog.warn("Section data already imported.");
        } else if (!EpubTextUtils.isNullOrEmpty(task.service.sectionData)) {
            FetchSectionsTask fetchsectionstask = task;
            BooksMediaBrowserService.SectionCatalog catalog = fetchsectionstask.service.new SectionCatalog(task.service.sectionData);
            task.service.catalogMap = catalog.buildRecommendationMap();
            task.service.clusters = catalog.buildDiscoverClusters();
        }

        if (task.parentId.equals("recommendation_root_id")) {
            ArrayList list = new ArrayList();
            // The resumed folder always comes first, and its media id is resumed_root_id, so
            // opening it reaches loadResumedItems.
            list.add(((FolderItemBuilder) ((FolderItemBuilder) FolderItems.builder().setTitle(task.service.getString(2131756059)))
                    .setMediaId("resumed_root_id")).build().toMediaItem());

            // The first discover cluster becomes its own section
            ArrayList clusters = task.service.clusters;
            if (clusters != null && !clusters.isEmpty()) {
                String clusterId = ((BooksMediaBrowserService.SectionCatalog.Cluster) task.service.clusters.get(0)).getId();
                String clusterTitle = ((BooksMediaBrowserService.SectionCatalog.Cluster) task.service.clusters.get(0)).getTitle();
                // The section is added, and firstClusterId set, only when the cluster has a
                // non-empty id and title; otherwise firstClusterId keeps its earlier value.
                if (!EpubTextUtils.isNullOrEmpty(clusterId) && !EpubTextUtils.isNullOrEmpty(clusterTitle)) {
                    list.add(((SectionItemBuilder) ((SectionItemBuilder) SectionItems.builder().setMediaId(clusterId))
                            .setTitle(clusterTitle)).build().toMediaItem());
                    task.service.firstClusterId = ((BooksMediaBrowserService.SectionCatalog.Cluster) task.service.clusters.get(0)).getId();
                }
            }

            HashMap catalogMap = task.service.catalogMap;
            // With no recommendation clusters, loadedClusterIds keeps whatever an earlier listing
            // left in it.
            if (catalogMap == null || catalogMap.isEmpty()) {
                task.result.sendResult(ImmutableList.copyOf(list.toArray()));
                return;
            }

            // A fresh list each time, so it holds only the ids offered in this listing. Clusters
            // missing an id or title are neither listed nor recorded, so loading them later yields
            // an empty result.
            task.service.loadedClusterIds = new ArrayList();
            Iterator iterator = task.service.catalogMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                BooksMediaBrowserService.SectionCatalog.Cluster cluster = (BooksMediaBrowserService.SectionCatalog.Cluster) entry.getValue();
                String clusterId = cluster.getId();
                String clusterTitle = cluster.getTitle();
                if (EpubTextUtils.isNullOrEmpty(clusterId) || EpubTextUtils.isNullOrEmpty(clusterTitle)) {
                    continue;
                }
                list.add(ClusterItems.builder().setMediaId(clusterId).setTitle(clusterTitle).setSubtitle(cluster.getSubtitle()).build().toMediaItem());
                task.service.loadedClusterIds.add(clusterId);
            }

            task.result.sendResult(ImmutableList.copyOf(list.toArray()));
            return;
        }

        if (task.parentId.equals("resumed_root_id")) {
            task.service.loadResumedItems(task.result);
            return;
        }

        // Checked before loadedClusterIds, so the first discover cluster is served even though its
        // id is never recorded there, and it wins if a recommendation cluster shares its id.
        if (task.parentId.equals(task.service.firstClusterId)) {
            task.service.loadFirstClusterItems(task.result);
            return;
        }

        // Any id not offered under the recommendation root gets an empty list.
        if (!task.service.loadedClusterIds.contains(task.parentId)) {
            task.result.sendResult(ImmutableList.copyOf(new ArrayList().toArray()));
            return;
        }

        task.service.loadClusterItems(task.result, task.parentId);
    }
}
